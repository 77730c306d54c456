/*
 * Reads the plug-in and messaging protocol versions from a classpath properties resource that is
 * loaded on first use and then cached; each getter returns DRIVEN_VERSION_MISSING when its key is
 * absent.
 */
package driven.management.util;

import java.io.InputStream;
import java.util.Properties;

import driven.common.property.DrivenProtocolProps;

/**
 * The plug-in and messaging protocol versions, read once from driven/management/version.properties.
 */
public class VersionUtil
  {
  public static final String VERSION_PROPERTIES = "/driven/management/version.properties";

  private static Properties versionProperties;

  public static String getPluginVersion()
    {
    return getVersionProperties().getProperty( "driven.management.document.service.plugin.version", DrivenProtocolProps.DRIVEN_VERSION_MISSING );
    }

  public static String getMessagingProtocolVersion()
    {
    return getVersionProperties().getProperty( "driven.management.document.service.messaging.protocol.version", DrivenProtocolProps.DRIVEN_VERSION_MISSING );
    }

  /**
   * Synchronized so that concurrent first calls load the resource only once. If the resource is
   * missing or fails to load, the empty or partly loaded set is still cached, so later calls never
   * retry.
   */
  private static synchronized Properties getVersionProperties()
    {
    if( versionProperties != null )
      return versionProperties;

    versionProperties = new Properties();

    try( InputStream stream = VersionUtil.class.getResourceAsStream( VERSION_PROPERTIES ) )
      {
      if( stream != null )
        versionProperties.load( stream );
      }
    catch( Exception exception )
      {
      // the versions read as missing
      }

    return versionProperties;
    }
  }
