package driven.management.schema;

import driven.management.schema.annotation.Storable;
import driven.management.schema.annotation.TermDescription;

/**
 * The Class PlannerInfoSchema.
 */
public class PlannerInfoSchema extends BaseSchema
{
	/** The planner name. */
	@TermDescription("The Cascading planner name.")
	@Storable
	public String name;

	/** The platform. */
	@TermDescription("The Cascading platform that provided the planner.")
	@Storable
	public String platform;

	/** The registry. */
	@TermDescription("The Cascading planner registry that provided the final execution plan.")
	@Storable
	public String registry;
}
