/*
 * Describes the running application through a flat set of getters that draw on three sources: keys
 * in the Properties passed at construction; JVM system properties and the default locale, read at
 * each call; and host and runtime details. The Properties reference is kept, so the two version
 * setters write into the caller's object and later reads of that object see the values. An app
 * reports its own ID as its document parent.
 */
package driven.management.cascading.info;

import cascading.property.AppProps;
import cascading.util.Version;

import driven.common.util.HostUtil;
import driven.common.util.ReflectUtil;
import driven.common.util.StringUtil;
import driven.management.rest.PluginAware;

import java.util.Locale;
import java.util.Properties;

public class AppInfo extends ProcessInfo implements PluginAware
  {
  private Properties properties;

  /**
   * Public entry with no factory; Info then falls back to InfoFactory.NULL.
   */
  public AppInfo( Properties properties )
    {
    super( null );
    this.properties = properties;
    }

  AppInfo( InfoFactory infoFactory, Properties properties )
    {
    super( infoFactory );
    this.properties = properties;
    }

  /**
   * Prefers driven.app.id when StringUtil.isEmpty says it is not empty, and otherwise asks
   * AppProps for the application ID from the same properties. For example, with driven.app.id set
   * to etl the result is etl; with it unset or empty, the AppProps value is returned.
   */
  public String getID()
    {
    String applicationId = properties.getProperty( "driven.app.id" );

    if( !StringUtil.isEmpty( applicationId ) )
      return applicationId;

    return AppProps.getApplicationID( properties );
    }

  @Override
  public String getDocumentParentID()
    {
    return getID();
    }

  public String getName()
    {
    return properties.getProperty( "driven.app.name" );
    }

  public String getVersion()
    {
    return properties.getProperty( "driven.app.version" );
    }

  @Override
  public String getMessagingProtocolVersion()
    {
    // Uses get plus String.valueOf, so an unset key yields the text "null" rather than a null
    // reference; getPluginVersion behaves the same way.
    return String.valueOf( properties.get( "driven.management.document.service.messaging.protocol.version" ) );
    }

  @Override
  public void setMessagingProtocolVersion( String protocolVersion )
    {
    // Stores into the shared Properties, which, being a Hashtable, throws NullPointerException on
    // a null value; setPluginVersion behaves the same way.
    properties.put( "driven.management.document.service.messaging.protocol.version", protocolVersion );
    }

  @Override
  public String getPluginVersion()
    {
    return String.valueOf( properties.get( "driven.management.document.service.plugin.version" ) );
    }

  public String getPluginJarPath()
    {
    // Locates the jar that holds AppInfo itself rather than reading a configured path, unlike
    // getJarPath and getAgentJarPath.
    return ReflectUtil.findContainingJar( AppInfo.class );
    }

  @Override
  public void setPluginVersion( String protocolVersion )
    {
    properties.put( "driven.management.document.service.plugin.version", protocolVersion );
    }

  public String getTags()
    {
    return properties.getProperty( "driven.app.tags" );
    }

  public String getJarPath()
    {
    return properties.getProperty( "driven.app.appjar.path" );
    }

  public String getFrameworks()
    {
    return properties.getProperty( "driven.app.frameworks" );
    }

  public String getCascadingVersion()
    {
    // Comes from the library's Version class, not from the properties.
    return Version.getVersionString();
    }

  public String getAgentVersion()
    {
    return properties.getProperty( "driven.agent.version" );
    }

  public String getAgentJarPath()
    {
    return properties.getProperty( "driven.agent.jar.path" );
    }

  /**
   * This and the following system-property getters read at call time and return null for any key
   * the JVM does not define.
   */
  public String getCommand()
    {
    return System.getProperty( "sun.java.command" );
    }

  public String getClasspath()
    {
    return System.getProperty( "java.class.path" );
    }

  public String getJavaClassVersion()
    {
    return System.getProperty( "java.class.version" );
    }

  public String getCompiler()
    {
    return System.getProperty( "java.compiler" );
    }

  public String getJavaHome()
    {
    return System.getProperty( "java.home" );
    }

  public String getTempDir()
    {
    return System.getProperty( "java.io.tmpdir" );
    }

  public String getJavaInterpreterVersion()
    {
    return System.getProperty( "java.version" );
    }

  public String getJavaVendor()
    {
    return System.getProperty( "java.vendor" );
    }

  public String getJavaVendorURL()
    {
    return System.getProperty( "java.vendor.url" );
    }

  public String getLineSeparator()
    {
    return System.getProperty( "line.separator" );
    }

  public String getOSName()
    {
    return System.getProperty( "os.name" );
    }

  public String getOSArch()
    {
    return System.getProperty( "os.arch" );
    }

  public String getOSVersion()
    {
    return System.getProperty( "os.version" );
    }

  public String getPathSeparator()
    {
    return System.getProperty( "path.separator" );
    }

  public String getUserDir()
    {
    return System.getProperty( "user.dir" );
    }

  public String getUserHome()
    {
    return System.getProperty( "user.home" );
    }

  public String getUserLanguage()
    {
    return System.getProperty( "user.language" );
    }

  public String getUserName()
    {
    return System.getProperty( "user.name" );
    }

  public String getUserRegion()
    {
    return System.getProperty( "user.region" );
    }

  public String getUserTimezone()
    {
    return System.getProperty( "user.timezone" );
    }

  public String getLocaleLanguage()
    {
    // Locale parts come from the current default locale; Locale returns an empty string for a
    // missing country or variant.
    return Locale.getDefault().getLanguage();
    }

  public String getLocaleCountry()
    {
    return Locale.getDefault().getCountry();
    }

  public String getLocaleVariant()
    {
    return Locale.getDefault().getVariant();
    }

  public String getFileEncoding()
    {
    return System.getProperty( "file.encoding" );
    }

  public String getFileEncodingPkg()
    {
    return System.getProperty( "file.encoding.pkg" );
    }

  public String getFileSeparator()
    {
    return System.getProperty( "file.separator" );
    }

  public Long getMaxMemory()
    {
    // Autoboxed from Runtime.maxMemory, which reports Long.MAX_VALUE when the heap has no limit.
    return Runtime.getRuntime().maxMemory();
    }

  public Integer getPid()
    {
    return HostUtil.getPID();
    }

  public String getHostName()
    {
    return HostUtil.getHostName();
    }

  public String getIPAddress()
    {
    return HostUtil.getIPAddress();
    }
  }
