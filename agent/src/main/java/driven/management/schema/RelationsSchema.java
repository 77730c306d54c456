package driven.management.schema;

import driven.management.schema.annotation.Storable;

/**
 * The Class RelationsSchema.
 */
public class RelationsSchema extends BaseSchema
{
	/** The type of the adjacent TAP. */
	@Storable(nullAllowed = false)
	public String type;

	/** The common type of descending hierarchies. */
	public String typeFull;

	/** The adjacent flow id. */
	@Storable(nullAllowed = false)
	public String id;

	/** The full id for the descending hierarchies. */
	public String idFull;

	/**
	 * Instantiates a new relations schema.
	 */
	public RelationsSchema()
	{
	}

	/**
	 * Instantiates a new relations schema.
	 * 
	 * @param scope the scope of this reference
	 */
	public RelationsSchema(String scope)
	{
		// Only the scoped form passes a scope upward. The no-argument constructor above relies on
		// the base class default, which the canonical-style uses expect.
		super(scope);
	}
}
