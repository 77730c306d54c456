package driven.management.schema;

import driven.management.schema.annotation.Storable;

/**
 * The Class VertexSchema.
 */
public class VertexSchema extends BaseSchema
{
	/** The canonical instance. */
	public final static VertexSchema Vertex = new VertexSchema();

	/** The DAG or CoGroup graph type. */
	@Storable
	public String graphType;

	/** The owning step IDs for the Vertex. */
	@Storable(listOf = String.class)
	public String stepID;

	/** The Vertex local ID. */
	@Storable
	public String id;

	/** The vertex type. */
	@Storable
	public String type;

	/** The Vertex, Pipe or Tap branchName. */
	@Storable
	public String name;

	/** The execution lineage Vertex instance summary. */
	@Storable(storeType = ElementTraceSchema.class)
	public String trace;

	// Tap fields, named after the canonical TapSchema instance
	@Storable
	public String resourceType = TapSchema.Tap.resourceType;

	/**
	 * Like resourceType above, this takes its value from the canonical TapSchema.Tap at instance
	 * construction. Vertex and tap records then use identical names for these attributes.
	 */
	@Storable
	public String schemeType = TapSchema.Tap.schemeType;

	/**
	 * Reading TapSchema.Tap triggers TapSchema class initialization before this initializer runs,
	 * so the Tap instance is already built here.
	 */
	@Storable
	public String uri = TapSchema.Tap.uri;

	/**
	 * Renaming the TapSchema field changes this value too. Keep the two in step.
	 */
	@Storable
	public String role = TapSchema.Tap.role;

	/**
	 * Stored as Boolean, matching the TapSchema declaration of isTemp.
	 */
	@Storable(storeType = Boolean.class)
	public String isTemp = TapSchema.Tap.isTemp;

	/**
	 * Stored as Boolean, matching TapSchema.isCheckpoint.
	 */
	@Storable(storeType = Boolean.class)
	public String isCheckpoint = TapSchema.Tap.isCheckpoint;

	/**
	 * Stored as Boolean, matching TapSchema.isAnonymousCheckpoint.
	 */
	@Storable(storeType = Boolean.class)
	public String isAnonymousCheckpoint = TapSchema.Tap.isAnonymousCheckpoint;

	/** The argument selector. */
	@Storable(storeType = FieldsSchema.class)
	public String argumentSelector = PipeSchema.Pipe.argumentSelector;

	/** The operation. */
	@Storable(storeType = OperationSchema.class)
	public String operation = PipeSchema.Pipe.operation;

	/** The field declarator. */
	@Storable(storeType = FieldsSchema.class)
	public String fieldDeclaration = PipeSchema.Pipe.fieldDeclaration;

	/** The output selector. */
	@Storable(storeType = FieldsSchema.class)
	public String outputSelector = PipeSchema.Pipe.outputSelector;

	/** The operation type (the Operation sub-package name, ex cascading.operation.<type>). */
	@Storable
	public String operationType = PipeSchema.Pipe.operationType;
}
