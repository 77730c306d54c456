/*
 * Abstract factory for the Info objects that describe a running application: the application
 * itself, its cascades, flows, steps, nodes, slices and taps. App, cascade and tap-collection
 * wrappers are built here and receive the factory itself, so they can call back into it for their
 * children; TapsInfo.getTaps, for one, calls createTapInfo once per tap. Subclasses supply the
 * platform-specific creators, typed by the Config they pass through to taps.
 */
package driven.management.cascading.info;

import cascading.flow.Flow;
import cascading.flow.FlowStep;
import cascading.stats.CascadingStats;
import cascading.tap.Tap;

import driven.common.util.ReflectUtil;
import driven.management.meta.ProcessType;
import driven.management.meta.TapKind;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public abstract class InfoFactory<Config> {
  /**
   * Tap classes are resolved through ReflectUtil from name strings when this class initialises,
   * instead of by compile-time reference.
   */
  protected static final Class<?> HFS_CLASS = ReflectUtil.loadClassOrVoid("cascading.tap.hadoop.Hfs");
  protected static final Class<?> FILE_TAP_CLASS = ReflectUtil.loadClassOrVoid("cascading.tap.local.FileTap");

  /**
   * Package-private, so info classes in this package can read it without the getter; in the code
   * shown, only setAppStats assigns it.
   */
  CascadingStats appStats;

  public CascadingStats getAppStats() {
    return appStats;
  }

  public void setAppStats(final CascadingStats appStats) {
    this.appStats = appStats;
  }

  public AppInfo createAppInfo(final Properties properties) {
    return new AppInfo(this, properties);
  }

  public abstract FlowInfo createFlowInfo(final Flow flow);

  public CascadeInfo createCascadeInfo(final Object cascade, final String name, final String id,
    final String tags, final List<Flow> flows) {

    // A null flow list becomes an empty list, so CascadeInfo never receives null for flows.
    return new CascadeInfo(this, name, id, tags, flows != null ? flows : Collections.<Flow>emptyList());
  }

  public abstract FlowStepInfo createStepInfo(final String appId, final FlowStep step);

  public abstract FlowNodeInfo createFlowNodeInfo(final String appId, final FlowStep step, final
  String kind, final Object node);

  public abstract FlowSliceInfo createFlowSliceInfo(final FlowStep step, final Object node, final
  Object stats, final String id, final String appId);

  public TapsInfo createTapsInfo(final Config config, final Collection<Tap> taps,
    final TapKind kind, final String parentId, final ProcessType parentType, final String
    tags, final String appId) {
    // Uses the Collection constructor of TapsInfo, which keeps no names, so every TapInfo it later
    // creates gets a null name.
    return new TapsInfo<Config>(this, config, taps, kind, parentId, parentType, tags, appId);
  }

  public abstract TapInfo createTapInfo(final String appId, final String name, final Tap tap,
                                        final Object config,
                                        final TapKind kind, final String parentId,
                                        final ProcessType parentType,
                                        final String tags);

  /**
   * All five abstract creators return null here, while the inherited app, cascade and taps
   * creators still build real objects; a TapsInfo made from this factory yields one null entry per
   * tap from getTaps.
   */
  public static InfoFactory NULL = new InfoFactory() {
    @Override
    public FlowInfo createFlowInfo(final Flow flow) {
      return null;
    }

    @Override
    public FlowStepInfo createStepInfo(final String appId, final FlowStep step) {
      return null;
    }

    @Override
    public FlowNodeInfo createFlowNodeInfo(final String appId, final FlowStep step,
                                           final String kind, final Object node) {
      return null;
    }

    @Override
    public FlowSliceInfo createFlowSliceInfo(final FlowStep step, final Object node,
                                             final Object stats, final String id,
                                             final String appId) {
      return null;
    }

    @Override
    public TapInfo createTapInfo(final String appId, final String name, final Tap tap, final Object config, final TapKind kind, final String parentId, final ProcessType parentType, final String tags) {
      return null;
    }
  };

}
