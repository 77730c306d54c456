/*
 * Builds one JSON object describing a running application from an AppInfo. It first writes the
 * inherited body, then the process type, id and name. After that come the jar locations, the
 * command, the tags and a long run of JVM, OS, user and locale properties. The protocol config
 * from getProtocolConfig decides three things: whether the command is written, which default tags
 * are merged in, and whether tags are lowercased. Optional values such as the jar paths, pid, IP
 * address and host name are skipped when null, so the set of fields can differ from one
 * application to the next.
 */
package driven.management.cascading.json.info;

import driven.common.util.StringUtil;
import driven.fasterxml.jackson.core.JsonGenerator;
import driven.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.info.AppInfo;
import driven.management.json.SerializerUtils;
import driven.management.meta.ProcessType;
import driven.management.schema.AppSchema;
import driven.management.schema.ProcessSchema;

import java.io.File;
import java.io.IOException;

public class AppInfoSerializer extends InfoSerializer<AppInfo>
  {
  @Override
  public Class<AppInfo> handledType()
    {
    return AppInfo.class;
    }

  /**
   * writeStartObject comes before writeBody, so the inherited body fields land inside the same
   * object as the app fields. Everything written here must stay between the start and end calls.
   */
  @Override
  public void serialize( AppInfo appInfo, JsonGenerator generator, SerializerProvider provider ) throws IOException
    {
    generator.writeStartObject();

    writeBody( appInfo, generator, provider );

    generator.writeStringField( ProcessSchema.Process.type, ProcessType.app.toString() );
    generator.writeStringField( ProcessSchema.Process.id, appInfo.getID() );
    generator.writeStringField( ProcessSchema.Process.name, appInfo.getName() );

    generator.writeStringField( AppSchema.App.messagingProtocolVersion, appInfo.getMessagingProtocolVersion() );
    generator.writeStringField( AppSchema.App.pluginVersion, appInfo.getPluginVersion() );

    String pluginJarPath = appInfo.getPluginJarPath();

    // A null path drops both the directory field and the name field. Otherwise File splits the
    // path. For example, "/opt/lib/plugin.jar" gives pluginJarPath "/opt/lib" and pluginJarName
    // "plugin.jar". A bare "plugin.jar" has no parent, so getParent returns null for the path
    // field. The agent and application jars below are split the same way.
    if( pluginJarPath != null )
      {
      File pluginJarPathFile = new File( pluginJarPath );

      generator.writeStringField( AppSchema.App.pluginJarPath, pluginJarPathFile.getParent() );
      generator.writeStringField( AppSchema.App.pluginJarName, pluginJarPathFile.getName() );
      }

    if( !getProtocolConfig().isSuppressCommand() )
      generator.writeStringField( AppSchema.App.command, appInfo.getCommand() );

    // Default tags from the protocol config are merged with the app's own tags before the case
    // check. Lowercasing therefore applies to both sources. writeDomainTags receives the same
    // final string that goes into the tags field. If the merged result is empty, neither tags nor
    // domain tags are written.
    String tags = SerializerUtils.mergeTags( getProtocolConfig().getDefaultTags(), appInfo.getTags() );

    if( !StringUtil.isEmpty( tags ) )
      {
      if( !getProtocolConfig().isMixedCaseTagsAllowed() )
        tags = StringUtil.toLowerCase( tags );

      generator.writeStringField( AppSchema.App.tags, tags );
      SerializerUtils.writeDomainTags( generator, tags );
      }

    generator.writeStringField( AppSchema.App.version, appInfo.getVersion() );
    generator.writeStringField( AppSchema.App.cascadingVersion, appInfo.getCascadingVersion() );
    generator.writeStringField( AppSchema.App.frameworks, appInfo.getFrameworks() );
    generator.writeStringField( AppSchema.App.agentVersion, appInfo.getAgentVersion() );

    String agentJarPath = appInfo.getAgentJarPath();

    if( agentJarPath != null )
      {
      File agentJarPathFile = new File( agentJarPath );

      generator.writeStringField( AppSchema.App.agentJarPath, agentJarPathFile.getParent() );
      generator.writeStringField( AppSchema.App.agentJarName, agentJarPathFile.getName() );
      }

    String appJarPath = appInfo.getJarPath();

    if( appJarPath != null )
      {
      File appJarPathFile = new File( appJarPath );

      generator.writeStringField( AppSchema.App.jarPath, appJarPathFile.getParent() );
      generator.writeStringField( AppSchema.App.jarName, appJarPathFile.getName() );
      }

    String classpathRaw = appInfo.getClasspath();
    generator.writeStringField( AppSchema.App.classpath, classpathRaw );

    generator.writeStringField( AppSchema.App.javaClassVersion, appInfo.getJavaClassVersion() );
    generator.writeStringField( AppSchema.App.javaCompiler, appInfo.getCompiler() );
    generator.writeStringField( AppSchema.App.javaHome, appInfo.getJavaHome() );
    generator.writeStringField( AppSchema.App.javaIoTmpdir, appInfo.getTempDir() );
    generator.writeStringField( AppSchema.App.javaInterpreterVersion, appInfo.getJavaInterpreterVersion() );
    generator.writeStringField( AppSchema.App.javaVendor, appInfo.getJavaVendor() );
    generator.writeStringField( AppSchema.App.javaVendorUrl, appInfo.getJavaVendorURL() );
    generator.writeStringField( AppSchema.App.lineSeparator, appInfo.getLineSeparator() );
    generator.writeStringField( AppSchema.App.osName, appInfo.getOSName() );
    generator.writeStringField( AppSchema.App.osArch, appInfo.getOSArch() );
    generator.writeStringField( AppSchema.App.osVersion, appInfo.getOSVersion() );
    generator.writeStringField( AppSchema.App.pathSeparator, appInfo.getPathSeparator() );
    generator.writeStringField( AppSchema.App.userDir, appInfo.getUserDir() );
    generator.writeStringField( AppSchema.App.userHome, appInfo.getUserHome() );
    generator.writeStringField( AppSchema.App.userLanguage, appInfo.getUserLanguage() );
    generator.writeStringField( AppSchema.App.userRegion, appInfo.getUserRegion() );
    generator.writeStringField( AppSchema.App.userTimezone, appInfo.getUserTimezone() );
    generator.writeStringField( AppSchema.App.localeLanguage, appInfo.getLocaleLanguage() );
    generator.writeStringField( AppSchema.App.localeCountry, appInfo.getLocaleCountry() );
    generator.writeStringField( AppSchema.App.localeVariant, appInfo.getLocaleVariant() );
    generator.writeStringField( AppSchema.App.fileEncoding, appInfo.getFileEncoding() );
    generator.writeStringField( AppSchema.App.fileEncodingPkg, appInfo.getFileEncodingPkg() );
    generator.writeStringField( AppSchema.App.fileSeparator, appInfo.getFileSeparator() );

    // The maximum memory is always written as a number. Pid, IP address and host name appear only
    // when known.
    generator.writeNumberField( AppSchema.App.jvmMaxMemory, appInfo.getMaxMemory() );

    if( appInfo.getPid() != null )
      generator.writeNumberField( AppSchema.App.pid, appInfo.getPid() );

    if( appInfo.getIPAddress() != null )
      generator.writeStringField( AppSchema.App.ipAddress, appInfo.getIPAddress() );

    if( appInfo.getHostName() != null )
      generator.writeStringField( AppSchema.App.hostName, appInfo.getHostName() );

    // The owner is written last, just before the object is closed.
    SerializerUtils.writeOwner( generator, AppSchema.App.owner );

    generator.writeEndObject();
    }
  }
