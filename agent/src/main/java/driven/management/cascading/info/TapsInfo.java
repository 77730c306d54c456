/*
 * Holds a group of taps that share one kind, parent, config, tags and app id, and turns them into
 * TapInfo objects through the InfoFactory on demand. The taps and tapNames lists are parallel by
 * index, and tapNames is null when the group is built from a plain collection. Each getTaps call
 * asks the factory for fresh TapInfo objects.
 */
package driven.management.cascading.info;

import cascading.tap.Tap;

import driven.management.meta.ProcessType;
import driven.management.meta.TapKind;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TapsInfo<Config> {
  protected InfoFactory infoFactory;
  private Config conf;
  private List<Tap> taps;
  private List<String> tapNames;
  private TapKind kind;
  protected String parentId;
  protected ProcessType parentType;
  protected String tags;
  protected String appId;

  public TapsInfo(final InfoFactory infoFactory, final Config conf,
    final Collection<Tap> taps,
    final TapKind kind, final String parentId, final ProcessType parentType,
    final String tags, final String appId) {
    this.infoFactory = infoFactory;
    this.conf = conf;
    this.kind = kind;
    this.parentId = parentId;
    this.parentType = parentType;
    this.tags = tags;

    // The incoming collection is copied, so later changes to it do not alter this group.
    this.taps = new ArrayList<Tap>();
    this.taps.addAll(taps);
    this.tapNames = null;
    this.appId = appId;
  }

  public TapsInfo(final InfoFactory infoFactory, final Config conf,
    final Map<String, Tap> taps,
    final TapKind kind, final String parentId, final ProcessType parentType,
    final String tags, final String appId) {
    this.infoFactory = infoFactory;
    this.conf = conf;
    this.kind = kind;
    this.parentId = parentId;
    this.parentType = parentType;
    this.tags = tags;
    this.appId = appId;

    // with multiple names for the same tap, concatenate the names
    // so each distinct tap is kept only once
    final Map<String, Tap> reducedTaps = new HashMap<String, Tap>();
    final Map<String, String> reducedTapNames = new HashMap<String, String>();

    // Example: entries a to T1, b to T1 and c to T2 give T1 the name a,b, in the order the input
    // map iterates, and give T2 the name c.
    for (Map.Entry<String, Tap> entry : taps.entrySet()) {
      final String tapId = Tap.id(entry.getValue());

      if (!reducedTaps.containsKey(tapId)) {
        reducedTaps.put(tapId, entry.getValue());
        reducedTapNames.put(tapId, entry.getKey());
      } else {
        final String concatKeys = reducedTapNames.get(tapId);
        reducedTapNames.put(tapId, concatKeys + "," + entry.getKey());
      }
    }

    this.taps = new ArrayList<Tap>();
    this.tapNames = new ArrayList<String>();

    // Both lists are filled in the same loop, so index i in each refers to the same tap; their
    // order follows HashMap iteration, not the input order.
    for (Map.Entry<String, String> entry : reducedTapNames.entrySet()) {
      this.tapNames.add(entry.getValue());
      this.taps.add(reducedTaps.get(entry.getKey()));
    }
  }

  public List<TapInfo> getTaps() {
    final List<TapInfo> infos = new ArrayList<TapInfo>();


    for (int i = 0; i < taps.size(); i++) {
      // A null name is passed when the group was built from a collection.
      final String name = tapNames != null ? tapNames.get(i) : null;
      TapInfo tapInfo = infoFactory.createTapInfo(appId, name,
          taps.get(i), conf, kind, parentId, parentType, tags);
      infos.add(tapInfo);
    }

    return infos;
  }
}
