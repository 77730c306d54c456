package driven.management.schema;

import driven.management.schema.annotation.Storable;

/**
 * The Class ThrowableWithCauseSchema.
 */
public class ThrowableWithCauseSchema extends ThrowableSchema
{
	/** The cause exception. */
	@Storable(storeType = ThrowableSchema.class)
	public String cause;

	/** The full cause. */
	public String causeFull;

	/** The throwable cause stored type context. */
	public ThrowableSchema causeType;

	/**
	 * Instantiates a new throwable with cause schema.
	 */
	public ThrowableWithCauseSchema()
	{
		// Leaves causeType null. Only the scoped constructor builds the nested cause context.
		super();
	}

	/**
	 * Instantiates a new throwable with cause schema.
	 * 
	 * @param scope the scope of this reference
	 */
	public ThrowableWithCauseSchema(String scope)
	{
		// The superclass constructor must finish first. causeFull is read on the next line, and
		// any value it has by then can only come from that superclass work.
		super(scope);

		// The cause context is scoped by causeFull, not by the scope argument.
		causeType = new ThrowableSchema(causeFull);
	}
}
