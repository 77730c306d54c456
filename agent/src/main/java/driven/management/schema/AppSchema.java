/*
 * Lists the stored property names for applications. The BaseSchema constructor writes each
 * @Storable field's own name into it, so App.owner holds "owner" and serves as a property key.
 * storeType, listOf and mapOf describe the stored value, while the annotated Java field is always
 * a String. @Searchable adds search settings to some fields.
 */
package driven.management.schema;

import driven.management.schema.annotation.Storable;
import driven.search.Searchable;

import static driven.search.SearchCase.Sensitive_Down;
import static driven.search.SearchType.Bytes;
import static driven.search.SearchType.StringValue;

/**
 * Common properties that exist on the Application and Flow objects.
 */
public class AppSchema extends ProcessSchema
  {
  /**
   * Shared instance built without a scope; the private constructor keeps it the only one.
   */
  public static final AppSchema App = new AppSchema();

  /**
   * Given as the searchable field name for both tags and domainTags, here and in FlowSchema, so
   * all of them carry the same name.
   */
  public static final String searchableTag = "tag"; // same for app and flow schemas

  @Searchable(sensitivity = Sensitive_Down)
  @Storable
  public String cascadingVersion; // cascading lib version

  @Storable
  public String messagingProtocolVersion;

  @Searchable
  @Storable
  public String pluginVersion; // cascading driven plugin version

  @Storable
  public String drivenOriginalSource;

  @Searchable
  @Storable
  public String pluginJarPath;

  @Searchable
  @Storable
  public String pluginJarName;

  @Searchable
  @Storable
  public String agentVersion; // driven-agent version

  @Searchable
  @Storable
  public String agentJarPath;

  @Searchable
  @Storable
  public String agentJarName;

  /**
   * Stored as a Boolean, while the Java field itself only holds the name "isObsoletePluginData".
   */
  @Storable(storeType = Boolean.class)
  public String isObsoletePluginData;

  @Storable(listOf = AuditRecordSchema.class)
  public String modified;

  /**
   * Built after BaseSchema has already filled modified, so the scope passed is "modified". A scope
   * only fills public fields with a Full suffix, and AuditRecordSchema declares none.
   */
  public AuditRecordSchema auditRecordType = new AuditRecordSchema( modified );

  @Storable(storeType = Long.class)
  public String resolvedLastUpdateTime;

  @Searchable
  @Storable(listOf = String.class)
  public String team;

  @Storable(storeType = Boolean.class)
  public String appDetailsAccess;

  /**
   * tags and domainTags share one searchable field name; domainTags is a string map marked as a
   * nested field.
   */
  @Searchable(fieldName = searchableTag, parseType = StringValue, sensitivity = Sensitive_Down) // this is to support the "tacks"
  @Storable
  public String tags; // tack

  @Searchable(fieldName = searchableTag, isNestedField = true, parseType = StringValue, sensitivity = Sensitive_Down)
  @Storable(mapOf = String.class) // these are for keyed tacks
  public String domainTags;

  @Searchable(sensitivity = Sensitive_Down)
  @Storable
  public String owner;

  @Searchable(sensitivity = Sensitive_Down)
  @Storable
  public String version;

  @Searchable
  @Storable
  public String command;

  @Searchable
  @Storable
  public String jarName;

  @Searchable
  @Storable
  public String jarPath;

  @Searchable(sensitivity = Sensitive_Down)
  @Storable
  public String frameworks;

  @Storable(storeType = Long.class)
  public String childCount; // Flow

  @Searchable(sensitivity = Sensitive_Down)
  @Storable
  public String classpath; // Application

  @Storable
  public String javaClassVersion;

  @Storable
  public String javaCompiler;

  @Searchable
  @Storable
  public String javaHome;

  @Storable
  public String javaIoTmpdir;

  @Storable
  public String javaInterpreterVersion;  // java.vm.version

  @Searchable
  @Storable
  public String javaVendor;

  @Storable
  public String javaVendorUrl;

  @Storable
  public String lineSeparator;

  @Searchable
  @Storable
  public String osName;

  @Storable
  public String osArch;

  @Searchable
  @Storable
  public String osVersion;

  @Storable
  public String pathSeparator;

  @Searchable
  @Storable
  public String userDir;

  @Searchable
  @Storable
  public String userHome;

  @Storable
  public String userLanguage;

  @Storable
  public String userRegion;

  @Searchable
  @Storable
  public String userTimezone;

  @Storable
  public String localeLanguage;

  @Storable
  public String localeCountry;

  @Storable
  public String localeVariant;

  @Storable
  public String fileEncoding;

  @Storable
  public String fileEncodingPkg;

  @Storable
  public String fileSeparator;

  // additional properties

  @Searchable(parseType = Bytes)
  @Storable(storeType = Long.class)
  public String jvmMaxMemory;

  @Searchable
  @Storable(storeType = Integer.class)
  public String pid;

  @Searchable
  @Storable
  public String ipAddress;

  @Searchable
  @Storable
  public String hostName;

  private AppSchema()
    {
    }
  }
