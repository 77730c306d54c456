package driven.management.schema;

import driven.management.schema.annotation.Storable;

/**
 * The Class ProcessEdgeSchema.
 */
public class ProcessEdgeSchema extends BaseSchema
{
	/** The canonical instance. */
	public static final ProcessEdgeSchema ProcessEdge = new ProcessEdgeSchema();

	/**
	 * Mapped ID unique within this graph type.
	 */
	@Storable(nullAllowed = false)
	public String id;

	/**
	 * The DAG (e.g. predecessor, successor) or CoGroup graph (i.e. branch)
	 */
	@Storable(nullAllowed = false)
	public String graphType;

	/**
	 * The upstream vertex pipe or tap pipe.
	 */
	@Storable(nullAllowed = false)
	public String sourceID;

	/**
	 * The edge target vertex pipe or tap pipe.
	 */
	@Storable(nullAllowed = false)
	public String targetID;

	/**
	 * Additional qualifying properties.
	 */
	@Storable(mapOf = String.class)
	public String properties;
}
