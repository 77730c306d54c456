/*
 * Keeps the live flows, steps and nodes of the application as ModelState objects keyed by process
 * ID, counts how many of each have completed, and tells registered listeners about every state
 * change. createFlowState builds a flow with the flow factory, then registers and announces its
 * nodes, then its steps, then the flow itself. markStarted, markSubmitted and markRunning move a
 * state forward only from the expected previous stage, then repeat the call on the parent, so a
 * child reaching a stage pulls its ancestors along. markSuccessful, markFailed and markSkipped end
 * a state, announce it and pass it to remove, which drops it from its live map and bumps a
 * completion counter. The three model factories are created on first use with this app unless one
 * was set beforehand.
 */
package driven.model;

import cascading.flow.planner.PlatformInfo;
import cascading.flow.planner.process.FlowStepGraph;

import driven.common.util.logging.DrivenLogger;
import driven.model.stats.CounterStrategyFactory;
import driven.model.stats.SliceStatsStrategyFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ModelApp
  {
  private final AppProps appProps;
  private ModelFlowFactory modelFlowFactory;
  private ModelFlowStepFactory modelFlowStepFactory;
  private ModelFlowNodeFactory modelFlowNodeFactory;

  /**
   * Both strategy factories default to their NULL instances, so constructors that take neither
   * still leave a non-null value for the getters.
   */
  private CounterStrategyFactory counterStrategyFactory = CounterStrategyFactory.NULL;
  private SliceStatsStrategyFactory sliceStatsStrategyFactory = SliceStatsStrategyFactory.NULL;

  /**
   * Live states keyed by process ID; createFlowState adds entries and remove drops them once a
   * state finishes.
   */
  Map<String, ModelState> currentFlows = Collections.synchronizedMap( new HashMap<String, ModelState>() );
  Map<String, ModelState> currentSteps = Collections.synchronizedMap( new HashMap<String, ModelState>() );
  Map<String, ModelState> currentNodes = Collections.synchronizedMap( new HashMap<String, ModelState>() );

  /**
   * Raised only inside the synchronized remove; volatile so the getters read the latest value
   * without taking the lock.
   */
  volatile long totalCompletedFlows = 0;
  volatile long totalCompletedSteps = 0;
  volatile long totalCompletedNodes = 0;

  /**
   * Listeners run in registration order, and one added twice is called twice.
   */
  List<ModelListener> listeners = new LinkedList<ModelListener>();

  public ModelApp( AppProps appProps )
    {
    this.appProps = appProps;
    }

  public ModelApp( AppProps appProps, CounterStrategyFactory counterStrategyFactory )
    {
    this.appProps = appProps;
    this.counterStrategyFactory = counterStrategyFactory;
    }

  public ModelApp( AppProps appProps, SliceStatsStrategyFactory sliceStatsStrategyFactory )
    {
    this.appProps = appProps;
    this.sliceStatsStrategyFactory = sliceStatsStrategyFactory;
    }

  public ModelApp( AppProps appProps, CounterStrategyFactory counterStrategyFactory, SliceStatsStrategyFactory sliceStatsStrategyFactory )
    {
    this.appProps = appProps;
    this.counterStrategyFactory = counterStrategyFactory;
    this.sliceStatsStrategyFactory = sliceStatsStrategyFactory;
    }

  public void addModelListener( ModelListener modelListener )
  {
  listeners.add( modelListener );
  }

  public boolean removeModelListener( ModelListener modelListener )
  {
  // Drops only the first matching registration and reports whether one was found.
  return listeners.remove( modelListener );
  }

  protected void fireListener( Collection<ModelState> modelStates )
  {
  // With no listeners the states are not even iterated.
  if( listeners.isEmpty() )
    return;

  for( ModelState modelState : modelStates )
    fireListener( modelState );
  }

  protected void fireListener( ModelState modelState )
  {
  for( ModelListener listener : listeners )
    {
    try
      {
      listener.on( modelState );
      }
    catch( Exception exception )
      {
      // The exception is logged and swallowed so the remaining listeners still get the state and
      // the caller's transition carries on.
      DrivenLogger.LOG.warn( "ignoring exception thrown on listener: {}", listener, exception );
      }
    }
  }

  public Collection<ModelState> getCurrentFlows()
    {
    // A view of the map's values rather than a copy, so it shrinks as states finish.
    return currentFlows.values();
    }

  public Collection<ModelState> getCurrentSteps()
    {
    return currentSteps.values();
    }

  public Collection<ModelState> getCurrentNodes()
    {
    return currentNodes.values();
    }

  public long getTotalCompletedFlows()
    {
    return totalCompletedFlows;
    }

  public long getTotalCompletedSteps()
    {
    return totalCompletedSteps;
    }

  public long getTotalCompletedNodes()
    {
    return totalCompletedNodes;
    }

  public AppProps getAppProps()
    {
    return appProps;
    }

  public static String getAppID()
    {
    return AppProps.getApplicationID();
    }

  protected PlatformInfo getPlatformInfo()
    {
    return appProps.getPlatformInfo();
    }

  protected Properties getProperties()
    {
    // A new empty Properties is passed on each call for appProps to fill.
    return appProps.buildProperties( new Properties() );
    }

  public CounterStrategyFactory getCounterStrategyFactory()
    {
    return counterStrategyFactory;
    }

  public SliceStatsStrategyFactory getSliceStatsStrategyFactory()
    {
    return sliceStatsStrategyFactory;
    }

  public ModelState getFlow( String processID )
    {
    return currentFlows.get( processID );
    }

  public ModelState getFlowStep( String processID )
    {
    return currentSteps.get( processID );
    }

  public ModelState getFlowNode( String processID )
    {
    return currentNodes.get( processID );
    }

  public ModelFlowFactory getModelFlowFactory()
  {
  // A factory set earlier through setModelFlowFactory is kept; otherwise one bound to this app is
  // built once and reused.
  if( modelFlowFactory == null )
    modelFlowFactory = new ModelFlowFactory( this );

  return modelFlowFactory;
  }

  public void setModelFlowFactory( ModelFlowFactory modelFlowFactory )
  {
  this.modelFlowFactory = modelFlowFactory;
  }

  public ModelFlowStepFactory getModelFlowStepFactory()
  {
  if( modelFlowStepFactory == null )
    modelFlowStepFactory = new ModelFlowStepFactory( this );

  return modelFlowStepFactory;
  }

  public void setModelFlowStepFactory( ModelFlowStepFactory modelFlowStepFactory )
  {
  this.modelFlowStepFactory = modelFlowStepFactory;
  }

  public ModelFlowNodeFactory getModelFlowNodeFactory()
  {
  if( modelFlowNodeFactory == null )
    modelFlowNodeFactory = new ModelFlowNodeFactory( this );

  return modelFlowNodeFactory;
  }

  public void setModelFlowNodeFactory( ModelFlowNodeFactory modelFlowNodeFactory )
  {
  this.modelFlowNodeFactory = modelFlowNodeFactory;
  }

  /**
   * Registration is bottom-up: each step's nodes first, then all steps, then the flow, so
   * listeners see children announced before the flow that holds them.
   */
  public ModelState createFlowState( String processID, String name, Properties config, ModelFlowElementGraph flowElementGraph, FlowStepGraph flowStepGraph )
    {
    ModelState modelState = getModelFlowFactory().createFlowState( processID, name, config, flowElementGraph, flowStepGraph, null );
    Map<String, ModelState> steps = modelState.getChildrenByProcessID();

    for( ModelState stepState : steps.values() )
      {
      Map<String, ModelState> childrenByProcessID = stepState.getChildrenByProcessID();

      currentNodes.putAll( childrenByProcessID );
      fireListener( childrenByProcessID.values() );
      }

    currentSteps.putAll( steps );
    fireListener( steps.values() );

    currentFlows.put( modelState.getProcessID(), modelState );
    fireListener( modelState );

    return modelState;
    }

  public void markStarted( Collection<ModelState> modelStates )
    {
    for( ModelState modelState : modelStates )
      markStarted( modelState );
    }

  /**
   * Example: on a pending node, the node is marked started and announced, then its step and then
   * its flow are visited; a parent already started is not announced again, but the climb still
   * goes on to its own parent.
   */
  public void markStarted( ModelState modelState )
    {
    if( modelState == null )
      return;

    if( modelState.isPending() )
      {
      modelState.markStarted();
      fireListener( modelState );
      }

    // All three types fall through to the same parent call; any other type stops the climb, as
    // does a null parent on the next call.
    switch( modelState.getProcessType() )
      {
      case FLOW:
      case STEP:
      case NODE:
        markStarted( modelState.getParentState() );
      default:
        break;
      }
    }

  /**
   * Unlike the start, submit and run marks, skipping never visits the parent.
   */
  public void markSkipped( ModelState modelState )
    {
    if( modelState == null )
      return;

    // A state already skipped is neither announced nor counted again.
    if( !modelState.isSkipped() )
      {
      modelState.markSkipped();
      fireListener( modelState );
      remove( modelState );
      }
    }

  public void markSubmitted( ModelState modelState )
    {
    if( modelState == null )
      return;

    // A state that is not yet started is left unchanged here, yet its parents are still visited
    // below.
    if( modelState.isStarted() )
      {
      modelState.markSubmitted();
      fireListener( modelState );
      }

    switch( modelState.getProcessType() )
      {
      case FLOW:
      case STEP:
      case NODE:
        markSubmitted( modelState.getParentState() );
      default:
        break;
      }
    }

  public void markRunning( ModelState modelState )
    {
    if( modelState == null )
      return;

    // Only a submitted state becomes running; otherwise only the parents are visited.
    if( modelState.isSubmitted() )
      {
      modelState.markRunning();
      fireListener( modelState );
      }

    switch( modelState.getProcessType() )
      {
      case FLOW:
      case STEP:
      case NODE:
        markRunning( modelState.getParentState() );
      default:
        break;
      }
    }

  public void markSuccessful( ModelState modelState )
    {
    if( modelState == null )
      return;

    // Once isFinished is true the call does nothing, so a later success or failure is neither
    // announced nor counted a second time.
    if( modelState.isFinished() )
      return;

    modelState.markSuccessful();
    fireListener( modelState );

    remove( modelState );
    }

  public void markFailed( ModelState modelState )
    {
    markFailed( modelState, null, null );
    }

  public void markFailed( ModelState modelState, Throwable throwable )
    {
    markFailed( modelState, throwable, null );
    }

  public void markFailed( ModelState modelState, String[] throwableTrace )
    {
    markFailed( modelState, null, throwableTrace );
    }

  protected void markFailed( ModelState modelState, Throwable throwable, String[] throwableTrace )
    {
    if( modelState == null )
      return;

    if( modelState.isFinished() )
      return;

    // A throwable wins over a trace; a null or empty trace falls back to the plain form, e.g.
    // markFailed(state, new String[0]) ends in modelState.markFailed().
    if( throwable != null )
      modelState.markFailed( throwable );
    else if( throwableTrace == null || throwableTrace.length == 0 )
      modelState.markFailed();
    else
      modelState.markFailed( throwableTrace );

    // Listeners see the failed state while it is still in its live map; remove runs only
    // afterwards.
    fireListener( modelState );

    remove( modelState );
    }

  /**
   * Removes the state from its live map by process ID and counts one completion for its type;
   * other types change nothing. Synchronized, so completions on several threads are all counted.
   */
  protected synchronized void remove( ModelState modelState )
    {
    switch( modelState.getProcessType() )
      {
      case FLOW:
        currentFlows.remove( modelState.getProcessID() );
        totalCompletedFlows++;
        break;

      case STEP:
        currentSteps.remove( modelState.getProcessID() );
        totalCompletedSteps++;
        break;

      case NODE:
        currentNodes.remove( modelState.getProcessID() );
        totalCompletedNodes++;
        break;

      default:
        break;
      }
    }

  }
