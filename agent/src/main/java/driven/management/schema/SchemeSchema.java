package driven.management.schema;

import driven.management.schema.annotation.Storable;

/**
 * The Class SchemeSchema.
 */
public class SchemeSchema extends BaseSchema
{
	/** The canonical instance. */
	public final static SchemeSchema Schema = new SchemeSchema();

	/** The Scheme type. */
	@Storable(nullAllowed = false)
	public String type;

	/** The schemeType source fields. */
	@Storable(storeType = FieldsSchema.class)
	public String sourceFields;

	/** The schemeType sink fields. */
	@Storable(storeType = FieldsSchema.class)
	public String sinkFields;
}
