package driven.management.schema;

import driven.management.schema.annotation.Storable;

/**
 * The Class SliceSchema.
 */
public class SliceSchema extends ChildSchema
{
	/** The canonical instance. */
	public static final SliceSchema Slice = new SliceSchema();

	/** The execution kind. */
	@Storable
	public String kind;

	/** The parent process id. */
	@Storable
	public String parentProcessID;

	/** The vendor agnostic task id. */
	@Storable
	public String taskID;

	/** The vendor agnostic job id. */
	@Storable
	public String jobID;

	/** The task completion inter-slice node progress level. */
	@Storable
	public String progress;

	/** The execution state. */
	@Storable
	public String state;

	/** The task attempts. */
	@Storable(listOf = AttemptSchema.class)
	public String attempts;

	/** A single instance context field helper for marshaling processing. */
	public AttemptSchema attemptsType = new AttemptSchema(attempts);

	/**
	 * Private constructor.
	 */
	private SliceSchema()
	{
	}
}
