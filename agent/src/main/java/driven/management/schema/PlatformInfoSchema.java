package driven.management.schema;

import driven.management.schema.annotation.Storable;
import driven.management.schema.annotation.TermDescription;

/**
 * The Class PlatformInfoSchema.
 */
public class PlatformInfoSchema extends BaseSchema
{
	/** The platform name. */
	@TermDescription("The platform executed on.")
	@Storable
	public String name;

	/** The full platform name. */
	public String nameFull;

	/** The platform release version. */
	@TermDescription(
	{"The version of the current platform.",
	"Retrieved from the most relevant platform specific Jar manifest data, in the execution CLASSPATH."})
	@Storable
	public String version;

	/** The full platform version. */
	public String versionFull;

	/** The platform provider vendor name. */
	@Storable
	public String vendor;

	/** The full platform provider vendor name. */
	public String vendorFull;

	/**
	 * Instantiates a new platform info schema.
	 * 
	 * @param scope the scope of this reference
	 */
	public PlatformInfoSchema(String scope)
	{
		// Passes the scope to the base class. This type has no no-argument constructor, so every
		// instance must be given a scope.
		super(scope);
	}
}
