/*
 * Turns Cascading 2 cascades, flows, steps, nodes and slices into info objects and records them
 * through the inherited record method, and derives one application status from its flows'
 * statuses. Flow stats from recordStats or from the listener's processFlowEnd go to
 * updateAllStatusesFromFlow, which updates a shared table of unfinished flows and the
 * most-recent-flow markers. At JVM shutdown a hook waits up to the timeout for those flows, then
 * processJVMExit picks one terminal status for the first recorded app. All tracking state is
 * static, so every instance shares it, guarded by appStatusUpdateLock and the class monitor.
 */
package driven.management.cascading2.state;

import cascading.cascade.Cascade;
import cascading.flow.Flow;
import cascading.flow.FlowStep;
import cascading.management.state.ClientState;
import cascading.stats.CascadingStats;
import cascading.stats.FlowStats;
import cascading.stats.FlowStepStats;
import cascading.util.ShutdownUtil;

import driven.DrivenException;
import driven.common.property.DrivenPluginProps;
import driven.common.util.ReflectUtil;
import driven.common.util.ThrowableUtil;
import driven.common.util.logging.DrivenLogger;
import driven.common.util.property.DrivenPropUtil;
import driven.common.util.property.PropertyUtil;
import driven.extension.common.collect.Sets;
import driven.management.cascading.info.AppInfo;
import driven.management.cascading.info.CascadeInfo;
import driven.management.cascading.info.FlowInfo;
import driven.management.cascading.info.FlowNodeInfo;
import driven.management.cascading.info.FlowSliceInfo;
import driven.management.cascading.info.FlowStepInfo;
import driven.management.cascading.info.InfoFactory;
import driven.management.cascading2.info.Cascading2InfoFactory;
import driven.management.cascading2.json.stats.Cascading2FlowStatsSerializer;
import driven.management.cascading2.json.stats.DiagnosticStats;
import driven.management.cascading2.json.stats.hadoop.HadoopFlowStatsSerializer;
import driven.management.state.HeartbeatTimer;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Driven client state for Cascading 2, recording flow, step and app status.
 */
public class DrivenClientState extends ClientState {

  /**
   * Statuses of a flow still in progress; the shutdown wait keeps looping while any tracked child
   * holds one of them.
   */
  private static final Set<CascadingStats.Status> NOT_FINISHED = new HashSet<>(Arrays.asList(CascadingStats.Status.PENDING,
                                                                                             CascadingStats.Status.RUNNING, CascadingStats.Status.STARTED, CascadingStats.Status.SUBMITTED));

  /**
   * Fallback key for the timeout, read only when the DrivenPluginProps completion-timeout key is
   * absent.
   */
  public static final String SLEEP_DELAY = "driven.stats.completion.timeout";

  public static final String CONF_ENABLE_CASCADING2_NODE_RECORDING = "driven.management.state.service.recordnodes.enabled";

  /**
   * Created once by registerShutdownHook; the null check there stops each new instance from adding
   * another hook.
   */
  private static ShutdownUtil.Hook shutdownHook;

  /**
   * Keyed by app ID; HashMap order is unspecified, so with several apps getFirstAppStats may
   * return any of them.
   */
  private static Map<String, AppStats> apps = new HashMap<>();

  /**
   * Milliseconds the shutdown hook waits for unfinished flows; 3000 unless setProperties finds a
   * value.
   */
  private static int timeout = 3000;

  /**
   * Guards the status fields and activeChildren; it is a separate monitor from the class lock
   * taken by the static synchronized methods.
   */
  private static final Object appStatusUpdateLock = new Object();
  /**
   * Set after the first recordCascade binds listeners on its flows, so later cascades skip that
   * loop.
   */
  private static boolean flowsListenersAdded = false;
  /**
   * Once true, updateAllStatusesFromFlow ignores every update and processJVMExit and the shutdown
   * wait return at once.
   */
  private static boolean cascadingEndProcessed = false;
  /**
   * Lets markStarted run at most once, for the first STARTED flow.
   */
  private static boolean cascadingStartProcessed = false;

  private static boolean isFailAppOnFlowFailure = false;
  private static boolean isFailAppOnFlowPending = false;
  /**
   * Start and finish times used by handleRecentFlowTracking; a finish time of 0 means no finished
   * flow seen yet, so start times still decide the most recent status.
   */
  private static long mostRecentStatsStart = 0L;
  private static long mostRecentStatsFinished = 0L;

  private static CascadingStats.Status mostRecentFlowStatus = CascadingStats.Status.PENDING;
  private static CascadingStats.Status mostRecentNonStoppedFinishedStatus = CascadingStats.Status.PENDING;

  private static boolean hasFailedFlow = false;

  private static boolean enableNodeRecording = true;

  /**
   * Flows whose last seen status was pending, started, submitted or running, with that status; a
   * terminal status removes the entry.
   */
  private static final Map<FlowStats, CascadingStats.Status> activeChildren = new Hashtable<>();

  /**
   * Step infos, by step ID, whose slice list was empty when recorded; checkStepSliceInfoComplete
   * retries them from later step stats.
   */
  private static final Map<String, FlowStepInfo> stepSliceInfoIncomplete = new Hashtable<>();
  /**
   * IDs of flows that already have a DrivenFlowListener, so a flow seen via both recordCascade and
   * recordFlow gets only one.
   */
  private static final Set<String> flowsWithBoundListeners = Collections.synchronizedSet(new HashSet<String>());

  /**
   * Makes Cascading load this class as its state service by putting the class name under the
   * service property.
   */
  public static void configure(Map<Object, Object> properties) {
    properties.put("cascading.management.state.service.classname", DrivenClientState.class.getName());
  }

  /**
   * Shared by all instances; getOrCreateAppStats hands it every new AppStats.
   */
  final static InfoFactory infoFactory = new Cascading2InfoFactory();

  /**
   * Each instance attempts the hook registration, but only the first adds one.
   */
  public DrivenClientState() {
    registerShutdownHook();
  }

  @Override
  public void setProperties(Map<Object, Object> properties) {
    Properties local = DrivenPropUtil.translate(properties);

    isFailAppOnFlowFailure = PropertyUtil.getBooleanProperty(local, "driven.management.state.service.appstats.failonflow", isFailAppOnFlowFailure);
    isFailAppOnFlowPending = PropertyUtil.getBooleanProperty(local, "driven.management.state.service.appstats.failonpending", isFailAppOnFlowPending);
    enableNodeRecording = PropertyUtil.getBooleanProperty(local, CONF_ENABLE_CASCADING2_NODE_RECORDING, enableNodeRecording);
    // The completion-timeout key wins; without it the SLEEP_DELAY key is used, and without both
    // the current value stays, e.g. only SLEEP_DELAY=5000 gives 5000.
    timeout = PropertyUtil.getIntProperty(local, DrivenPluginProps.CONF_APP_COMPLETION_TIMEOUT, PropertyUtil.getIntProperty(local, SLEEP_DELAY, timeout));
  }

  /**
   * Four independent try blocks, so a failure in one step still lets the later ones run; each
   * catch passes the throwable to propagateIfVME before logging it.
   */
  @Override
  public void recordStats(CascadingStats stats) {
    if (stats == null) {
      DrivenLogger.Log().debug("null stats provided");
      return;
    }

    try {
      if (stats instanceof FlowStepStats) {
        FlowStepStats stepStats = (FlowStepStats) stats;
        // Step stats first refresh their children, then may supply the slices a step lacked when
        // it was recorded.
        stepStats.recordChildStats();
        checkStepSliceInfoComplete(stepStats);
      }
    } catch (Throwable throwable) {
      ThrowableUtil.propagateIfVME(throwable);
      DrivenLogger.Log().warn("failed to record child stats", throwable);
    }

    try {
      record(stats.getID(), stats);
    } catch (Throwable throwable) {
      ThrowableUtil.propagateIfVME(throwable);
      DrivenLogger.Log().warn("failed to record stats", throwable);
    }

    try {
      if (stats instanceof FlowStepStats) {
        FlowStepStats stepStats = (FlowStepStats) stats;
        // Reads the private flowStep field reflectively; when present, the owning flow's stats are
        // recorded too, and because stats is reassigned the app-status block below then sees
        // FlowStats.
        FlowStep flowStep = ReflectUtil.returnInstanceFieldIfExists(stepStats, "flowStep");
        if (flowStep != null) {
          stats = flowStep.getFlow().getFlowStats();
          record(stats.getID(), stats);
        }
      }
    } catch (Throwable throwable) {
      ThrowableUtil.propagateIfVME(throwable);
      DrivenLogger.Log().warn("failed to record flow step stats", throwable);
    }

    try {
      synchronized (appStatusUpdateLock) {
        // Only flow stats, including a step's parent flow from the block above, change the app
        // status; cascade and step stats do not.
        if (stats instanceof FlowStats) {
          final FlowStats flowStats = (FlowStats) stats;
          AppStats appStats = getOrCreateAppStats(flowStats, this);
          updateAllStatusesFromFlow(appStats, flowStats);
        }
      }
    } catch (Throwable throwable) {
      ThrowableUtil.propagateIfVME(throwable);
      DrivenLogger.Log().warn("failed to record stats", throwable);
    }
  }

  @Override
  public void recordFlowStep(FlowStep flowStep) {
    try {
      String appId = flowStep.getFlow().getFlowStats().getAppID();
      FlowStepInfo flowStepInfo = infoFactory.createStepInfo(appId, flowStep);
      record(flowStepInfo.getID(), flowStepInfo);

      // Node recording records the nodes and then the slices; otherwise only the slices are
      // recorded.
      if (enableNodeRecording) {
        recordChildNodesFromStep(flowStepInfo);
      } else {
        recordChildSlicesFromStep(flowStepInfo);
      }
    } catch (Throwable throwable) {
      ThrowableUtil.propagateIfVME(throwable);
      DrivenLogger.Log().warn("failed to record flow step", throwable);
    }
  }

  private void recordChildNodesFromStep(FlowStepInfo flowStepInfo) {
    Collection<FlowNodeInfo> nodes = flowStepInfo.getChildNodeInfo();
    for (FlowNodeInfo node : nodes) {
      record(node.getID(), node);
    }

    recordChildSlicesFromStep(flowStepInfo);
  }

  private void recordChildSlicesFromStep(FlowStepInfo flowStepInfo) {
    Collection<FlowSliceInfo> slices = flowStepInfo.getChildSliceInfo();
    // An empty slice list parks the step for a retry from later step stats instead of losing its
    // slices.
    if (slices.size() == 0) {
      DrivenLogger.Log().debug("no slice info found when when recording flow step info: {}", flowStepInfo.getID());
      stepSliceInfoIncomplete.put(flowStepInfo.getID(), flowStepInfo);
    }

    for (FlowSliceInfo slice : slices) {
      record(slice.getID(), slice);
    }
  }

  @Override
  public void recordFlow(Flow flow) {
    // Binding happens before recording, so listeners attach even if building the info objects
    // fails.
    bindFlowListener(flow);

    // App info and flow info are built and recorded in separate try blocks, so a failure with one
    // still records the other.
    try {
      FlowInfo flowInfo = infoFactory.createFlowInfo(flow);
      AppInfo appInfo = flowInfo.getAppInfo();
      record(appInfo.getID(), appInfo);
    } catch (Throwable throwable) {
      ThrowableUtil.propagateIfVME(throwable);
      DrivenLogger.Log().warn("failed record AppInfo", throwable);
    }

    try {
      FlowInfo flowInfo = infoFactory.createFlowInfo(flow);
      record(flowInfo.getID(), flowInfo);
    } catch (Throwable throwable) {
      ThrowableUtil.propagateIfVME(throwable);
      DrivenLogger.Log().warn("failed to record flow info", throwable);
    }

  }

  @Override
  public void recordCascade(Cascade cascade) {
    // Only the first cascade recorded has its flows bound here; flows of later cascades get
    // listeners only through recordFlow.
    if (!flowsListenersAdded) {
      for (Flow curFlow : cascade.getFlows()) {
        bindFlowListener(curFlow);
      }
      flowsListenersAdded = true;
    }

    try {
      CascadeInfo cascadeInfo = infoFactory.createCascadeInfo(cascade, cascade.getName(), cascade.getID(), cascade.getTags(),
                                                              cascade.getFlows());
      record(cascadeInfo.getID(), cascadeInfo);

      // Cascade stats are not FlowStats, so this records them without touching the app status.
      recordStats(cascade.getStats());
    } catch (Throwable throwable) {
      ThrowableUtil.propagateIfVME(throwable);
      DrivenLogger.Log().warn("failed to record stats", throwable);
    }
  }

  /**
   * Maps the flow's status to an app transition, e.g. the first STARTED flow marks an unengaged,
   * unfinished app started, while a second STARTED flow leaves the app unchanged because
   * cascadingStartProcessed is already set.
   */
  public synchronized void updateAllStatusesFromFlow(final AppStats appStats, final FlowStats flowStats) {
    synchronized (appStatusUpdateLock) {
      if (cascadingEndProcessed) {
        return;
      }

      // Runs before the switch, so the most-recent markers move even for statuses that leave the
      // app unchanged.
      handleRecentFlowTracking(flowStats);

      try {
        switch (flowStats.getStatus()) {
          case PENDING:
            activeChildren.put(flowStats, flowStats.getStatus());
            // Pending, started and submitted only move an app that is neither engaged nor
            // finished.
            if (!appStats.isEngaged() && !appStats.isFinished()) {
              appStats.markPending();
            }
            break;
          case STARTED:
            activeChildren.put(flowStats, flowStats.getStatus());
            if (!cascadingStartProcessed && !appStats.isEngaged() && !appStats.isFinished()) {
              cascadingStartProcessed = true;
              appStats.markStarted();
            }
            break;
          case SUBMITTED:
            activeChildren.put(flowStats, flowStats.getStatus());
            if (!appStats.isEngaged() && !appStats.isFinished()) {
              appStats.markSubmitted();
            }
            break;
          case RUNNING:
            activeChildren.put(flowStats, flowStats.getStatus());
            // A running flow moves any unfinished app to RUNNING; if the app is already running
            // and engaged, its stats are recorded again instead.
            if (!appStats.isFinished()) {
              activeChildren.put(flowStats, flowStats.getStatus());
              if (appStats.getStatus() != CascadingStats.Status.RUNNING) {
                appStats.markRunning();
              } else if (appStats.isEngaged() && !cascadingEndProcessed) {
                appStats.recordStats();
              }
            }
            break;
          case SKIPPED:
            // Terminal flow statuses drop the flow from the unfinished table; only FAILED also
            // sets hasFailedFlow.
            activeChildren.remove(flowStats);
            break;
          case SUCCESSFUL:
            activeChildren.remove(flowStats);
            break;
          case STOPPED:
            activeChildren.remove(flowStats);
            break;
          case FAILED:
            activeChildren.remove(flowStats);
            hasFailedFlow = true;
            break;
          default:
            break;
        }
      } catch (Exception exception) {
        DrivenLogger.Log().error("unable to update app status from flow status {}", flowStats.getStatus(), exception);
      }
    }
  }

  /**
   * Finished flows win by finish time, with >= letting a later call with an equal time replace the
   * earlier one; unfinished flows count only while no flow has finished, e.g. after a flow
   * finishes SUCCESSFUL at 100, a running flow started at 150 leaves the status SUCCESSFUL.
   */
  public static void handleRecentFlowTracking(final FlowStats flowStats) {
    if (flowStats.isFinished()) {
      if (!flowStats.isStopped()) {
        // Set in call order rather than by time, from any finished flow that was not stopped.
        mostRecentNonStoppedFinishedStatus = flowStats.getStatus();
      }
      if (flowStats.getFinishedTime() >= mostRecentStatsFinished) {
        mostRecentFlowStatus = flowStats.getStatus();
        mostRecentStatsFinished = flowStats.getFinishedTime();
      }
    } else if (mostRecentStatsFinished == 0 && flowStats.getStartTime() >= mostRecentStatsStart) {
      mostRecentStatsStart = flowStats.getStartTime();
      mostRecentFlowStatus = flowStats.getStatus();
    }
  }

  /**
   * Iterator.next on an empty map throws NoSuchElementException; blockUntilChildrenUpdated checks
   * for an empty map before calling.
   */
  public static AppStats getFirstAppStats() {
    return apps.values().iterator().next();
  }

  /**
   * Runs at most once, then checks the cases in order and uses the first that matches, e.g. flow A
   * fails, flow B later succeeds and nothing remains unfinished: the last non-stopped finished
   * status is SUCCESSFUL, so the app ends SUCCESSFUL unless failonflow is set.
   */
  public static void processJVMExit(final Throwable throwable) {
    synchronized (appStatusUpdateLock) {
      if (cascadingEndProcessed) {
        return;
      }
      cascadingEndProcessed = true;

      AppStats appStats = getFirstAppStats();

      try {
        // if a failed flow fails the app, or the most recent non-stopped finished flow failed
        if (isFailAppOnFlowFailure && hasFailedFlow || mostRecentNonStoppedFinishedStatus == CascadingStats.Status.FAILED) {
          moveAppToTerminalStatus(appStats, CascadingStats.Status.FAILED, throwable);
        }
        // if the most recent flow is a successful and there are no active children
        else if (mostRecentFlowStatus == CascadingStats.Status.SUCCESSFUL && activeChildren.size() == 0) {
          moveAppToTerminalStatus(appStats, CascadingStats.Status.SUCCESSFUL);
        }
        // if the most recent flow is a failed flow
        else if (mostRecentFlowStatus == CascadingStats.Status.FAILED) {
          moveAppToTerminalStatus(appStats, CascadingStats.Status.FAILED, throwable);
        }
        // if the most recent flow or any active child is stopped
        else if (mostRecentFlowStatus == CascadingStats.Status.STOPPED || activeChildren.values().contains(CascadingStats.Status.STOPPED)) {
          moveAppToTerminalStatus(appStats, CascadingStats.Status.STOPPED);
        }
        // if there were no active children
        else if (activeChildren.values().size() == 0) {
          moveAppToTerminalStatus(appStats, CascadingStats.Status.SUCCESSFUL);
        }
        // if there are still remaining active children
        else if (activeChildren.values().size() > 0) {
          // if all successful or skipped
          if (allSuccessful()) {
            moveAppToTerminalStatus(appStats, CascadingStats.Status.SUCCESSFUL);
          }
          // if any failures
          else if (hasFailures()) {
            // if any failed, but most recent was successful and a failed flow does not fail the app
            if (!isFailAppOnFlowFailure && mostRecentFlowStatus == CascadingStats.Status.SUCCESSFUL) {
              moveAppToTerminalStatus(appStats, CascadingStats.Status.SUCCESSFUL);
            }
            // otherwise fail
            else {
              moveAppToTerminalStatus(appStats, CascadingStats.Status.FAILED, throwable);
            }
          }
          // if any were stopped and none failed
          else if (isValidStoppedState()) {
            moveAppToTerminalStatus(appStats, CascadingStats.Status.STOPPED);
          }
          // if there are pending, and we don't ignore
          else if (hasPending() && isFailAppOnFlowPending) {
            moveAppToTerminalStatus(appStats, CascadingStats.Status.FAILED);
          }
          // assume successful
          else {
            moveAppToTerminalStatus(appStats, CascadingStats.Status.SUCCESSFUL);
          }
        } else {
          DrivenLogger.Log().error("unable to determine final status. active children: {}", activeChildren.values());
        }
      } catch (Exception exception) {
        DrivenLogger.Log().error("unable to set final app status", exception);
      }
    }
  }

  /**
   * Returns true for an empty table, since no status breaks the rule.
   */
  private static boolean allSuccessful() {
    for (CascadingStats.Status status : activeChildren.values()) {
      if (!CascadingStats.Status.SUCCESSFUL.equals(status) && !CascadingStats.Status.SKIPPED.equals(status)) {
        return false;
      }
    }

    return true;
  }

  private static boolean isValidStoppedState() {
    // a stopped child only counts when no child has failed
    if (hasStopped()) {
      for (CascadingStats.Status status : activeChildren.values()) {
        if (CascadingStats.Status.FAILED.equals(status)) {
          return false;
        }
      }
      return true;
    } else {
      return false;
    }
  }

  private static boolean hasFailures() {
    return activeChildren.values().contains(CascadingStats.Status.FAILED);
  }

  private static boolean hasPending() {
    return activeChildren.values().contains(CascadingStats.Status.PENDING);
  }

  private static boolean hasStopped() {
    return activeChildren.values().contains(CascadingStats.Status.STOPPED);
  }

  /**
   * Passes a null throwable, used for terminal statuses that carry no cause.
   */
  protected static void moveAppToTerminalStatus(AppStats appStats, CascadingStats.Status terminalStatus) {
    moveAppToTerminalStatus(appStats, terminalStatus, null);
  }

  /**
   * Moves the app through started and running first, so it reaches a terminal status in lifecycle
   * order; any requested status other than SUCCESSFUL, STOPPED or FAILED throws DrivenException,
   * which processJVMExit catches and logs.
   */
  protected static void moveAppToTerminalStatus(AppStats appStats, CascadingStats.Status terminalStatus, Throwable throwable) {
    // move a pending app through started to running
    if (appStats.getStatus() == CascadingStats.Status.PENDING) {
      appStats.markStartedThenRunning();
    }

    // move a started app to running
    if (appStats.getStatus() == CascadingStats.Status.STARTED) {
      appStats.markRunning();
    }

    // An app that already finished keeps its status; the first terminal status set wins.
    if (appStats.isFinished()) {
      DrivenLogger.Log().debug("move to terminal status called when app already has status {}", appStats.getStatus());
      return;
    }

    switch (terminalStatus) {
      case SUCCESSFUL:
        if (!appStats.isSuccessful()) {
          appStats.markSuccessful();
        }
        break;
      case STOPPED:
        if (!appStats.isStopped()) {
          appStats.markStopped();
        }
        break;
      case FAILED:
        if (!appStats.isFailed()) {
          appStats.markFailed(throwable);
        }
        break;
      default:
        throw new DrivenException("can not move to a terminal status of: " + terminalStatus.name());
    }
  }

  /**
   * Called by DrivenFlowListener when a flow stops, fails or completes; diagnostic stats are
   * stored on the app before the finish notice and the status update.
   */
  public void processFlowEnd(Flow flow) {
    FlowStats flowStats = flow.getFlowStats();
    if (flowStats.isFailed()) {
      hasFailedFlow = true;
    }

    DiagnosticStats stats = HadoopFlowStatsSerializer.getActiveFlowStats(flowStats);
    if (stats != null) {
      getOrCreateAppStats(flowStats, this).putFinishedFlowStats(stats);
    }

    Cascading2FlowStatsSerializer.notifyFlowFinished(flowStats);

    AppStats appStats = getOrCreateAppStats(flowStats, this);
    updateAllStatusesFromFlow(appStats, flowStats);

    // Removing the ID lets a later bindFlowListener for the same flow attach a new listener.
    flowsWithBoundListeners.remove(flow.getID());
  }

  private void checkStepSliceInfoComplete(FlowStepStats stepStats) {
    // containsKey is an unlocked quick check; the entry is fetched again under the lock because
    // another thread may have removed it.
    if (stepSliceInfoIncomplete.containsKey(stepStats.getID())) {
      Collection<FlowSliceInfo> flowSliceInfo = Collections.EMPTY_SET;

      synchronized (stepSliceInfoIncomplete) {
        FlowStepInfo flowStepInfo = stepSliceInfoIncomplete.get(stepStats.getID());
        if (flowStepInfo != null) {
          flowSliceInfo = flowStepInfo.getChildSliceInfoFromStats(stepStats);

          // The entry is dropped once slices appear or the step has finished, so a finished step
          // with no slices stops being retried.
          if (flowSliceInfo.size() != 0 || stepStats.isFinished()) {
            stepSliceInfoIncomplete.remove(stepStats.getID());
          }
        }
      }

      // Slices are recorded outside the lock, so recording does not block other threads checking
      // steps.
      for (FlowSliceInfo slice : flowSliceInfo) {
        record(slice.getID(), slice);
      }
    }
  }

  protected void bindFlowListener(final Flow flow) {
    // The check and the add share one lock, so two threads cannot both attach a listener to the
    // same flow.
    synchronized (flowsWithBoundListeners) {
      if (flowsWithBoundListeners.contains(flow.getID())) {
        return;
      }

      flow.addListener(new DrivenFlowListener(this));

      flowsWithBoundListeners.add(flow.getID());
    }
  }

  public static synchronized AppStats getOrCreateAppStats(FlowStats flowStats, ClientState clientState) {
    // Apps are keyed by app ID; the first caller's name and client state stay with the AppStats.
    return getOrCreateAppStats(flowStats.getAppID(), flowStats.getAppName(), clientState);
  }

  private static synchronized AppStats getOrCreateAppStats(final String appId, final String appName, ClientState clientState) {
    AppStats appStats = apps.get(appId);
    if (appStats == null) {
      // A new AppStats is registered with the factory and the heartbeat timer once, when first
      // created.
      appStats = new AppStats(appId, appName, clientState);
      apps.put(appId, appStats);
      infoFactory.setAppStats(appStats);
      HeartbeatTimer.register(appStats);
    }

    return appStats;
  }

  // on shutdown, wait for active children to finish before setting the final app status
  protected static synchronized void registerShutdownHook() {
    // The hook runs at SERVICE_CONSUMER priority and waits up to timeout ms, checking every 1000
    // ms.
    if (shutdownHook == null) {
      shutdownHook = new ShutdownUtil.Hook() {
        @Override
        public Priority priority() {
          return Priority.SERVICE_CONSUMER;
        }

        @Override
        public void execute() {
          blockUntilChildrenUpdated(timeout, 1000);
        }
      };

      ShutdownUtil.addHook(shutdownHook);
    }
  }

  /**
   * Copies the statuses under the lock, so the wait loop can test them and sleep without holding
   * it.
   */
  private static Set<CascadingStats.Status> getChildrenStates() {
    Set<CascadingStats.Status> childStatus = new HashSet<CascadingStats.Status>(activeChildren.size());
    synchronized (appStatusUpdateLock) {
      for (CascadingStats.Status status : activeChildren.values()) {
        childStatus.add(status);
      }
    }

    return childStatus;
  }

  /**
   * If the app never became engaged, the final status is set at once without waiting. Not
   * synchronized on the class: flow updates take the status lock and then the class lock, so
   * holding the class lock while waiting for them would deadlock.
   */
  private static void blockUntilChildrenUpdated(int timeout, int delay) {
    // Nothing to settle when the end was already processed or no app was ever recorded.
    if (cascadingEndProcessed || apps.isEmpty()) {
      return;
    }

    AppStats appStats = getFirstAppStats();
    if (!appStats.isEngaged()) {
      processJVMExit(null);
      return;
    }

    // Example with timeout 3000 and delay 1000: sleeps at totals 1000, 2000 and 3000, then stops,
    // about three seconds at most.
    int totalSleep = 0;
    Set<CascadingStats.Status> childStatus = new HashSet<CascadingStats.Status>();

    childStatus = getChildrenStates();

    // Ends early when another thread processes the end, the app disengages or no child is in an
    // unfinished status.
    while (!cascadingEndProcessed && appStats.isEngaged() && totalSleep < timeout && !Sets.intersection(childStatus, NOT_FINISHED).isEmpty()) {
      try {
        Thread.sleep(delay);
        totalSleep += delay;
      } catch (InterruptedException exception) {
        // do nothing
      }

      childStatus = getChildrenStates();
    }

    // Reached whether the children finished or the timeout ran out; the final status comes from
    // whatever was tracked by then.
    processJVMExit(null);
  }

}
