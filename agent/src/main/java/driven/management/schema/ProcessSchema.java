package driven.management.schema;

import driven.management.schema.annotation.Storable;
import driven.management.schema.annotation.TermDescription;
import driven.search.SearchCase;
import driven.search.SearchType;
import driven.search.Searchable;

/**
 * The Class ProcessSchema.
 */
public class ProcessSchema extends BaseSchema
{
	/** The canonical instance. */
	public static final ProcessSchema Process = new ProcessSchema();

	/** The name of the submitTime field. */
	public static final String SUBMIT_TIME = "submitTime";

	/** The name of the pendingTime field. */
	public static final String PENDING_TIME = "pendingTime";

	/** The name of the startTime field. */
	public static final String START_TIME = "startTime";

	/** The name of the runTime field. */
	public static final String RUN_TIME = "runTime";

	/** The name of the finishedTime field. */
	public static final String FINISHED_TIME = "finishedTime";

	/** The user annotation tags. */
	@Searchable
	@Storable(mapOf = String.class)
	public String collectionSet;

	/** The updated time (milliseconds since epoch). */
	@Searchable(parseType = SearchType.DateTime)
	@Storable(storeType = Long.class)
	public String lastUpdateTime;

	/** The unique process id. */
	@Storable(nullAllowed = false)
	public String id;

	/** The descriptive name. */
	@Searchable(sensitivity = SearchCase.Sensitive_Down)
	@Storable
	public String name;

	/** The process type. */
	@Searchable
	@Storable(nullAllowed = false)
	public String type;

	/** The execution duration (milliseconds). */
	@TermDescription(
	{"The duration between startTime and finishedTime",
	"This excludes pendingTime."})
	@Searchable(parseType = SearchType.Duration)
	@Storable(storeType = Long.class)
	public String duration;

	/** The semantic level process state. */
	@Storable(nullAllowed = false)
	public String status;

	/** The finish complete flag. */
	@Storable(storeType = Boolean.class)
	public String finished;

	/** The time in Pending state (milliseconds since epoch). */
	@Searchable(parseType = SearchType.DateTime)
	@Storable(storeType = Long.class)
	public String pendingTime;

	/** The time in Started state (milliseconds since epoch). */
	@Searchable(parseType = SearchType.DateTime)
	@Storable(storeType = Long.class)
	public String startTime;

	/** The time in PreLaunch state (milliseconds since epoch). */
	@Searchable(parseType = SearchType.DateTime)
	@Storable(storeType = Long.class)
	public String submitTime;

	/** The time in CalculatingFlow state (milliseconds since epoch). */
	@Searchable(parseType = SearchType.DateTime)
	@Storable(storeType = Long.class)
	public String runTime;

	/** The time in a terminal state (milliseconds since epoch). */
	@Searchable(parseType = SearchType.DateTime)
	@Storable(storeType = Long.class)
	public String finishedTime;

	/** The last status message time (milliseconds since epoch). */
	@Storable(storeType = Long.class)
	public String statusTime;

	/** The source taps. */
	@Storable(nullAllowed = false, listOf = TapSchema.class)
	public String sources;

	/** The sources type context. */
	// a context field helper for clientSide processing
	public TapSchema sourcesType = new TapSchema(sources);

	/** The sink taps. */
	@Storable(nullAllowed = false, listOf = TapSchema.class)
	public String sinks;

	/** The sinks type context. */
	// a context field helper for clientSide processing
	public TapSchema sinksType = new TapSchema(sinks);

	/** The trap taps. */
	@Storable(nullAllowed = false, listOf = TapSchema.class)
	public String traps;

	/** The traps type context. */
	// a context field helper for clientSide processing
	public TapSchema trapsType = new TapSchema(traps);

	/** The time in Pending state minus time since startTime (milliseconds). */
	@Searchable(parseType = SearchType.Duration)
	@Storable(storeType = Long.class, nameElements = {PENDING_TIME, START_TIME})
	public String pendingTimeStartTime;

	/** The time in Pending state minus time since submitTime (milliseconds). */
	@Searchable(parseType = SearchType.Duration)
	@Storable(storeType = Long.class, nameElements = {PENDING_TIME, SUBMIT_TIME})
	public String pendingTimeSubmitTime;

	/** The time in Pending state minus time since runTime (milliseconds). */
	@Searchable(parseType = SearchType.Duration)
	@Storable(storeType = Long.class, nameElements = {PENDING_TIME, RUN_TIME})
	public String pendingTimeRunTime;

	/** The time in Pending state minus time since finishedTime (milliseconds). */
	@Searchable(parseType = SearchType.Duration)
	@Storable(storeType = Long.class, nameElements = {PENDING_TIME, FINISHED_TIME})
	public String pendingTimeFinishedTime;

	/** The time in Started state minus time since submitTime (milliseconds). */
	@Searchable(parseType = SearchType.Duration)
	@Storable(storeType = Long.class, nameElements = {START_TIME, SUBMIT_TIME})
	public String startTimeSubmitTime;

	/** The time in Started state minus time since runTime (milliseconds). */
	@Searchable(parseType = SearchType.Duration)
	@Storable(storeType = Long.class, nameElements = {START_TIME, RUN_TIME})
	public String startTimeRunTime;

	/** The time in Started state minus time since finishedTime (milliseconds). */
	@Searchable(parseType = SearchType.Duration)
	@Storable(storeType = Long.class, nameElements = {START_TIME, FINISHED_TIME})
	public String startTimeFinishedTime;

	/** The time in PreLaunch state minus time since runTime (milliseconds). */
	@Searchable(parseType = SearchType.Duration)
	@Storable(storeType = Long.class, nameElements = {SUBMIT_TIME, RUN_TIME})
	public String submitTimeRunTime;

	/** The time in PreLaunch state minus time since finishedTime (milliseconds). */
	@Searchable(parseType = SearchType.Duration)
	@Storable(storeType = Long.class, nameElements = {SUBMIT_TIME, FINISHED_TIME})
	public String submitTimeFinishedTime;

	/** The time in CalculatingFlow state minus time since finishedTime (milliseconds). */
	@Searchable(parseType = SearchType.Duration)
	@Storable(storeType = Long.class, nameElements = {RUN_TIME, FINISHED_TIME})
	public String runTimeFinishedTime;

	/** The number of bytes read. */
	@Searchable(parseType = SearchType.Bytes)
	@Storable(storeType = Long.class)
	public String bytesRead;

	/** The number of bytes written. */
	@Searchable(parseType = SearchType.Bytes)
	@Storable(storeType = Long.class)
	public String bytesWritten;

	/** The number of tuples read. */
	@Searchable(parseType = SearchType.Numeric)
	@Storable(storeType = Long.class)
	public String tuplesRead;

	/** The number of tuples written. */
	@Searchable(parseType = SearchType.Numeric)
	@Storable(storeType = Long.class)
	public String tuplesWritten;

	/** The number of tuples trapped. */
	@Searchable(parseType = SearchType.Numeric)
	@Storable(storeType = Long.class)
	public String tuplesTrapped;

	/** The number of tuples spilled to disk. */
	@Storable(storeType = Long.class)
	public String tuplesSpilled;

	/** The number of tuples spilled by CoGroups. */
	@Searchable(parseType = SearchType.Numeric)
	@Storable(storeType = Long.class)
	public String tuplesSpilledCoGroup;

	/** The number of tuples spilled by HashJoins. */
	@Searchable(parseType = SearchType.Numeric)
	@Storable(storeType = Long.class)
	public String tuplesSpilledHashJoin;

	/** The number of records read. */
	@Searchable(parseType = SearchType.Numeric)
	@Storable(storeType = Long.class)
	public String recordsRead;

	/** The number of records written. */
	@Searchable(parseType = SearchType.Numeric)
	@Storable(storeType = Long.class)
	public String recordsWritten;

	/** The cpu time spent executing. */
	@Searchable(parseType = SearchType.Duration)
	@Storable(storeType = Long.class)
	public String cpuTime;

	/** The counted Flows. */
	@Searchable(parseType = SearchType.Numeric)
	@Storable(storeType = Long.class)
	public String countFlows;

	/** The counted FlowSteps. */
	@Searchable(parseType = SearchType.Numeric)
	@Storable(storeType = Long.class)
	public String countSteps;

	/** The counted nodes. */
	@Searchable(parseType = SearchType.Numeric)
	@Storable(storeType = Long.class)
	public String countNodes;

	/** The counted slices. */
	@Searchable(parseType = SearchType.Numeric)
	@Storable(storeType = Long.class)
	public String countSlices;

	/** The counted mappers. */
	@Searchable(parseType = SearchType.Numeric)
	@Storable(storeType = Long.class)
	public String countMappers;

	/** The counted reducers. */
	@Searchable(parseType = SearchType.Numeric)
	@Storable(storeType = Long.class)
	public String countReducers;

	/** The total task retry count. */
	@Searchable(parseType = SearchType.Numeric)
	@Storable(storeType = Long.class)
	public String taskRetryCount;

	/** The counted splits. */
	@Searchable(parseType = SearchType.Numeric)
	@Storable(storeType = Long.class)
	public String countSplits;

	/** The counted partitions. */
	@Searchable(parseType = SearchType.Numeric)
	@Storable(storeType = Long.class)
	public String countPartitions;

	/** The total slice run time of this Process. */
	@Searchable(parseType = SearchType.Numeric)
	@Storable(storeType = Long.class)
	public String totalSliceRunTime;

	/** The average slice runTime over the duration. */
	@Searchable(parseType = SearchType.Numeric)
	@Storable(storeType = Double.class)
	public String effectiveParallelism;

	/** The error Throwable type (Wrapping container for custom exception type). */
	@Storable(storeType = ThrowableWithCauseSchema.class)
	public String throwable;

	/** The schema for custom exception, with causal chain hierarchy. */
	// a context field helper for clientSide processing
	public ThrowableWithCauseSchema throwableType = new ThrowableWithCauseSchema(throwable);

	/** The probable failure location trace in source. */
	@Storable(listOf = String.class)
	public String trace;

	/** The AssertionError branch name. */
	@Searchable
	@Storable
	public String failedBranchName;

	/** The AssertionError pipe location. */
	@Searchable
	@Storable
	public String failedPipeLocation;

	/** The AssertionError cause. */
	@Searchable
	@Storable
	public String failedCause;

	/** The AssertionError method location. */
	@Searchable
	@Storable
	public String failedMethodLocation;

	/** The application process ID */
	@Storable
	public String processID;

	/** The Counters per StepID. */
	@Searchable(fieldName = "counter", isNestedField = true, parseType = SearchType.NumberValue)
	@Storable(mapOfMapOf = Long.class)
	public String counters;

	/** The Counts per Counters. */
	@Storable(storeType = Long.class)
	public String countersCounts;

	/**
	 * Dictionary for reducing Counter Groups and Name Key space to a list of Pattern defaultAlias
	 * pairs.
	 */
	public String counterAliases;

	/** A set of common individual and composite ratios of Counter values. */
	public String derivedMetrics;

	/** The time of the last counterFetch. */
	@Storable(storeType = Long.class)
	public String lastCounterFetchTime;

	/**
	 * Protected constructor.
	 */
	protected ProcessSchema()
	{
	}
}
