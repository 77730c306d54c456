/*
 * Describes one Cascading tap for serialisation: identity, kind, parent, URI, scheme, size
 * figures, and metadata taken from @Property annotations on the tap. Every constructor input comes
 * from a TapInfoParam. The annotation data is computed lazily and cached: getPropertyCollection
 * builds the collection and getPropertyMap exposes its map. getResourceType and getTapType remove
 * their keys from that map, so once either has run, its key no longer appears in getPropertyMap.
 */
package driven.management.cascading.info;

import cascading.scheme.Scheme;
import cascading.tap.Tap;
import cascading.util.Util;

import driven.common.util.ThrowableUtil;
import driven.common.util.URLUtil;
import driven.common.util.logging.DrivenLogger;
import driven.management.cascading.info.annotation.PropertyAnnotationProcessor;
import driven.management.cascading.info.annotation.PropertyCollection;
import driven.management.cascading.info.annotation.PropertyInstance;
import driven.management.meta.ProcessType;
import driven.management.meta.TapKind;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class TapInfo<Config> extends Info {

  public static final String DOCUMENT_SERVICE_SERIALIZE_ENABLE_TAP_METADATA = "cascading.management.document.service.serialize.tap.extra.enable";
  /**
   * True only when the JVM system property with this name is set to true, ignoring case; it is
   * read once per instance, at construction.
   */
  protected boolean enableExtendedInfo = Boolean.getBoolean(DOCUMENT_SERVICE_SERIALIZE_ENABLE_TAP_METADATA);

  protected final Tap tap;
  protected final String name;
  protected TapKind kind;
  protected String parentId;
  protected ProcessType parentType;
  protected String appId;
  protected String tags;
  protected Long modifiedTime;
  protected Long size;
  protected Long blocksize;
  /**
   * Replication and block count default to 1, while time and size figures stay null until
   * something sets them.
   */
  protected Integer replication = 1;
  protected Integer numBlocks = 1;
  protected List<TapInfo> children = Collections.emptyList();
  protected List<TapInfo> parts = Collections.emptyList();

  private Config config;

  /** Property annotations. */
  private List<PropertyInstance> propertyInstances;
  private PropertyAnnotationProcessor processor;
  private PropertyCollection propertyCollection;

  private String tapType;
  private String resourceType;

  public TapInfo(final TapInfoParam<Config> tapInfoParam) {
    super(tapInfoParam.getInfoFactory());

    config = tapInfoParam.getConfig();
    tap = tapInfoParam.getTap();
    kind = tapInfoParam.getKind();
    parentId = tapInfoParam.getParentId();
    parentType = tapInfoParam.getParentType();
    tags = tapInfoParam.getTags();
    name = tapInfoParam.getName();
    appId = tapInfoParam.getAppId();
  }

  public boolean isEnableExtendedInfo() {
    return enableExtendedInfo;
  }

  /**
   * Returns this instance unchanged, so it can end a construction chain.
   */
  public TapInfo<Config> build() {
    return this;
  }

  public Tap getTap() {
    return tap;
  }

  public Config getConfig() {
    return config;
  }

  @Override
  public String getID() {
    return Tap.id(tap);
  }

  @Override
  public String getDocumentParentID() {
    return parentId;
  }

  public TapKind getKind() {
    return kind;
  }

  public ProcessType getParentType() {
    return parentType;
  }

  public String getResourceType() {
    if (resourceType != null) {
      return resourceType;
    }

    // Removing the entry rather than reading it takes the key out of the cached property map, so
    // it is not reported again among the other properties; with no annotation data the map is
    // empty and the default applies.
    final PropertyInstance removed = getPropertyMap().remove("resourceType");
    if (removed != null) {
      resourceType = PropertyInstance.getFirstOrNull(removed.getValueRaw());
    } else {
      resourceType = "Resource";
    }

    return resourceType;
  }

  public String getTapType() {
    if (tapType != null) {
      return tapType;
    }

    final PropertyInstance removed = getPropertyMap().remove("resourceClass");
    if (removed != null) {
      tapType = PropertyInstance.getFirstOrNull(removed.getValueRaw());
    } else {
      // Falls back to the tap's canonical class name when no resourceClass property is present.
      tapType = tap.getClass().getCanonicalName();
    }

    return tapType;
  }

  public String getSchemeType() {
    final Scheme scheme = tap.getScheme();
    if (scheme == null) {
      return null;
    } else {
      return scheme.getClass().getCanonicalName();
    }
  }

  @Override
  public String getName() {
    return name;
  }

  public String getTags() {
    return tags;
  }

  public String getProtocol() {
    final String uri = getURI();
    if(Util.isEmpty(uri)) {
      return null;
    } else {
      return URLUtil.getProtocol(uri);
    }
  }


  public String getURI() {
    // Temporary taps report the fixed string temp before any identifier check; a null identifier
    // gives null, and otherwise the full identifier is resolved against this tap's config.
    if (tap.isTemporary()) {
      return "temp";
    }
    if (tap.getIdentifier() == null) {
      return null;
    }
    return tap.getFullIdentifier(getConfig());
  }

  public Scheme getScheme() {
    return tap.getScheme();
  }

  public String getTrace() {
    return tap.getTrace();
  }

  public List<TapInfo> getChildren() {
    return children;
  }


  public Long getModifiedTime() {
    return modifiedTime;
  }

  public Long getSize() {
    return size;
  }

  /**
   * return total size of the data, when aggregating the partfiles.
   */
  public Long getTotalSize() {
    // With no parts, the tap's own size is returned, possibly null; otherwise the parts' sizes are
    // summed, so parts of 100 and 250 give 350 whatever this tap's own size is.
    if (getParts().size() == 0) {
      return getSize();
    } else {
      long total = 0;
      for (TapInfo t : getParts()) {
        total += t.getSize();
      }
      return total;
    }
  }

  public Integer getReplication() {
    return replication;
  }

  public Integer getNumBlocks() {
    return numBlocks;
  }

  public Long getBlockSize() {
    return blocksize;
  }

  public List<TapInfo> getParts() {
    return parts;
  }

  public String getAppId() {
    return appId;
  }

  public PropertyAnnotationProcessor getProcessor() {
    if (null == processor) {
      processor = new PropertyAnnotationProcessor();
    }
    return processor;
  }

  public PropertyCollection getPropertyCollection() {
    if (propertyCollection != null) {
      return propertyCollection;
    }

    // On failure the error is logged and null is returned without caching, so the next call tries
    // again; getPropertyMap turns that null into an empty map.
    try {
      propertyCollection = getProcessor().getPropertyCollection(tap);
    } catch (Throwable throwable) {
      ThrowableUtil.propagateIfVME(throwable);
      DrivenLogger.LOG.error("problem processing @Property annotations for {}", tap
        .getClass().getName(), throwable);
      return null;
    }

    return propertyCollection;
  }

  public Map<String, PropertyInstance> getPropertyMap() {
    final PropertyCollection propertyCollection = getPropertyCollection();
    if (propertyCollection == null) {
      return Collections.emptyMap();
    }
    return propertyCollection.getPropertiesMap();
  }

  public List<PropertyInstance> getPropertyInstances() {
    if (propertyInstances != null) {
      return propertyInstances;
    }

    // If getPropertyCollection returned null, calling getProperties throws, and the catch caches
    // an empty list, so a failed collection yields an empty list here.
    try {
      propertyInstances = getPropertyCollection().getProperties();
    } catch (Throwable throwable) {
      ThrowableUtil.propagateIfVME(throwable);
      DrivenLogger.LOG.error("problem processing @Property annotations for {}", tap
        .getClass().getName(), throwable);
      propertyInstances = Collections.emptyList();
    }

    return propertyInstances;
  }
}
