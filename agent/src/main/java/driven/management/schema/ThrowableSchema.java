package driven.management.schema;

import driven.management.schema.annotation.Storable;
import driven.search.SearchType;
import driven.search.Searchable;

/**
 * The Class ThrowableSchema.
 */
public class ThrowableSchema extends BaseSchema
{
	/** The exception message. */
	@Storable
	public String message;

	/** The full message. */
	@Searchable(parseType = SearchType.StringValue)
	public String messageFull;

	/** The exception type. */
	@Storable
	public String type;

	/** The trace. */
	@Storable(listOf = String.class)
	public String trace;

	/** The full trace. */
	@Searchable(parseType = SearchType.StringValue)
	public String traceFull;

	/**
	 * Instantiates a new throwable schema.
	 */
	public ThrowableSchema()
	{
		// Explicit call to the base no-argument constructor. It behaves the same as the implicit
		// call, and pairs with the scoped variant below.
		super();
	}

	/**
	 * Instantiates a new throwable schema.
	 * 
	 * @param scope the scope of this reference
	 */
	public ThrowableSchema(String scope)
	{
		// Lets a ThrowableSchema be nested under another schema's scope. ThrowableWithCauseSchema
		// uses this for its cause type context.
		super(scope);
	}
}
