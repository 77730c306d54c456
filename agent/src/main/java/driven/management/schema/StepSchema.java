package driven.management.schema;

import driven.management.schema.annotation.Storable;

/**
 * The Class StepSchema.
 */
public class StepSchema extends ChildSchema
{
	/** The canonical instance. */
	public final static StepSchema Step = new StepSchema();

	/** The decorating annotations. */
	@Storable(mapOf = String.class)
	public String processAnnotations;

	/** The source selector and node descriptors. */
	@Storable(mapOfListOf = String.class)
	public String flowStepDescriptor;

	/** The ordered graph of vertices and edges. */
	@Storable(listOf = ProcessEdgeSchema.class)
	public String flowNodeGraph;

	/** A URL to the step level status document. */
	@Storable
	public String statusURL;

	/** The map task completion step progress level. */
	@Storable(storeType = Double.class)
	public String mapProgress;

	/** The reduce task completion step progress level. */
	@Storable(storeType = Double.class)
	public String reduceProgress;

	/** The number of tuples read by this step. */
	@Storable(storeType = Long.class)
	public String stepTuplesRead;

	/** The number of tuples written by this step. */
	@Storable(storeType = Long.class)
	public String stepTuplesWritten;

	/** The maximum memory used. */
	@Storable(storeType = Long.class)
	public String maxMemoryUsage;

	/** The maximum number of tasks concurrently executing. */
	@Storable(storeType = Long.class)
	public String maxExecTaskCount;

	/** The mean number of tasks concurrently executing. */
	@Storable(storeType = Double.class)
	public String execTaskCountAverage;

	/**
	 * Private constructor.
	 */
	private StepSchema()
	{
	}
}
