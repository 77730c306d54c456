package driven.management.schema;

import driven.management.schema.annotation.Storable;
import driven.search.SearchCase;
import driven.search.SearchType;
import driven.search.Searchable;

/**
 * The Class TapSchema.
 */
public class TapSchema extends ElementSchema
{
	/** The canonical instance. */
	public static final TapSchema Tap = new TapSchema();

	/** The hierarchy name. */
	@Storable
	public String name;

	/** The hierarchy owner. */
	@Storable
	public String owner;

	/** The owning Tap parent ID. May be null. */
	@Storable
	public String parentID;

	/** The resource type (HDFS, AWS, etc). */
	@Storable
	public String resourceType;

	/** The type. */
	@Storable
	public String type;

	/** The instance kind (parent, child, etc). */
	@Storable
	public String kind;

	/** The tap implementation type. */
	@Storable
	public String tapType;

	/** The scheme implementation type. */
	@Storable
	public String schemeType;

	/** The scheme type. */
	@Storable(storeType = SchemeSchema.class)
	public String scheme;

	/** The descriptive tags. */
	@Searchable(fieldName = "tag", parseType = SearchType.StringValue, sensitivity = SearchCase.Sensitive_Down)
	@Storable
	public String tags;

	/** The full tags value. */
	@Searchable
	public String tagsFull;

	/** The FileSystem protocol */
	@Storable
	public String protocol;

	/** The fully identifying hierarchy URI. */
	@Storable
	public String uri;

	/** The hierarchy ownership role. */
	@Storable
	public String role;

	/** The ephemeral hierarchy flag. */
	@Storable(storeType = Boolean.class)
	public String isTemp;

	/** The checkpoint hierarchy flag. */
	@Storable(storeType = Boolean.class)
	public String isCheckpoint;

	/** The anonymous member of checkpoint hierarchy flag. */
	@Storable(storeType = Boolean.class)
	public String isAnonymousCheckpoint;

	/** The file length or sum partial lengths. */
	@Storable(storeType = Long.class)
	public String size;

	/** The size of the block. */
	@Storable(storeType = Long.class)
	public String blockSize;

	/** The number of block used. */
	@Storable(storeType = Long.class)
	public String numBlocks;

	/** The replication level. */
	@Storable(storeType = Long.class)
	public String replication;

	/** The last updated time (milliseconds since epoch). */
	@Storable(storeType = Long.class)
	public String modifiedTime;

	/** The adjacent parent instance. */
	@Storable(nullAllowed = false, listOf = RelationsSchema.class)
	public String parents;

	/** The adjacent child instance. */
	@Storable(nullAllowed = true, listOf = TapSchema.class)
	public String children;

	/** The child partition parts used by this Tap. */
	@Storable(listOf = PartsSchema.class)
	public String parts;

	/**
	 * Instantiates a new tap schema.
	 */
	public TapSchema()
	{
	}

	/**
	 * Instantiates a new tap schema.
	 * 
	 * @param scope the scope of this reference
	 */
	public TapSchema(String scope)
	{
		// Used for context helpers such as ProcessSchema.sourcesType, which pass the value of a
		// field like sources. That field is read during field initialization, before the owning
		// constructor body runs. The scope is therefore whatever the field held at that moment,
		// null unless the base constructor assigned it. Tap is built with the no-argument form
		// instead.
		super(scope);
	}
}
