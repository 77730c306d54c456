/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: a unit of work: taps, a pipe assembly and the steps that run it.
 */
package cascading.flow;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import cascading.flow.planner.PlannerInfo;
import cascading.management.UnitOfWorkSpawnStrategy;
import cascading.stats.FlowStats;
import cascading.tap.Tap;
import cascading.tuple.TupleEntryCollector;
import cascading.tuple.TupleEntryIterator;

public interface Flow<Config> {

  String getID();

  String getName();

  String getTags();

  String getCascadeID();

  Config getConfig();

  Config getConfigCopy();

  Map<Object, Object> getConfigAsProperties();

  String getProperty(String key);

  FlowProcess<Config> getFlowProcess();

  FlowStats getFlowStats();

  List<FlowStep<Config>> getFlowSteps();

  Map<String, Tap> getSources();

  Map<String, Tap> getSinks();

  Map<String, Tap> getTraps();

  Map<String, Tap> getCheckpoints();

  Tap getSource(String name);

  Tap getSink(String name);

  PlannerInfo getPlannerInfo();

  boolean stepsAreLocal();

  void addListener(FlowListener flowListener);

  void prepare();

  void start();

  void stop();

  void complete();

  void cleanup();

  boolean isStopJobsOnExit();

  void setSubmitPriority(int priority);

  FlowSkipStrategy setFlowSkipStrategy(FlowSkipStrategy flowSkipStrategy);

  void setSpawnStrategy(UnitOfWorkSpawnStrategy spawnStrategy);

  boolean areSinksStale() throws IOException;

  boolean areSourcesNewer(long sinkModified) throws IOException;

  long getSinkModified() throws IOException;

  TupleEntryIterator openSource() throws IOException;

  TupleEntryIterator openSource(String name) throws IOException;

  TupleEntryIterator openSink() throws IOException;

  TupleEntryIterator openSink(String name) throws IOException;

  TupleEntryIterator openTrap() throws IOException;

  TupleEntryIterator openTrap(String name) throws IOException;

  void deleteSinks() throws IOException;

  void deleteSinksIfNotUpdate() throws IOException;

  void deleteSinksIfReplace() throws IOException;

  void deleteTrapsIfNotUpdate() throws IOException;

  void deleteTrapsIfReplace() throws IOException;

  void deleteCheckpointsIfNotUpdate() throws IOException;

  void deleteCheckpointsIfReplace() throws IOException;

  boolean resourceExists(Tap tap) throws IOException;

  TupleEntryIterator openTapForRead(Tap tap) throws IOException;

  TupleEntryCollector openTapForWrite(Tap tap) throws IOException;
}
