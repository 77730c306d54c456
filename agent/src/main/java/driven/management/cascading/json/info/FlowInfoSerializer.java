/*
 * Turns a FlowInfo into one JSON object. serialize opens the object and hands off to writeBody,
 * which first lets InfoSerializer write the header. It then appends the flow's own fields in a
 * fixed order: identity, tags, properties, descriptor, platform details read by reflection, run
 * mode, owner, parents, source/sink/trap taps and step children, then optionally the hash and
 * element graph. All helpers write into the same JsonGenerator, so each nested object or array
 * they open must be closed before the next field is written.
 */
package driven.management.cascading.json.info;

import driven.common.util.ReflectUtil;
import driven.common.util.StringUtil;
import driven.fasterxml.jackson.core.JsonGenerator;
import driven.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.info.ElementGraphInfo;
import driven.management.cascading.info.FlowInfo;
import driven.management.cascading.json.common.AnnotationSerializerUtil;
import driven.management.cascading.json.common.TapSerializer;
import driven.management.json.SerializerUtils;
import driven.management.meta.ProcessType;
import driven.management.schema.ChildSchema;
import driven.management.schema.FlowSchema;
import driven.management.schema.ProcessSchema;

import java.io.IOException;
import java.util.Map;

public class FlowInfoSerializer<S extends FlowInfo> extends InfoSerializer<S> {


  @Override
  public Class<S> handledType() {
    // Class<FlowInfo> cannot be cast straight to Class<S>; going through the raw Class type makes
    // the unchecked cast compile, and at run time the handled type is FlowInfo for every S.
    return (Class<S>) (Class) FlowInfo.class;
  }


  @Override
  public void serialize(FlowInfo flowInfo, JsonGenerator jsonGenerator,
                        SerializerProvider serializerProvider)
      throws IOException {
    jsonGenerator.writeStartObject();
    writeBody(flowInfo, jsonGenerator, serializerProvider);
    jsonGenerator.writeEndObject();
  }


  @Override
  public void writeBody(FlowInfo info, JsonGenerator jsonGenerator,
                        SerializerProvider serializerProvider)
      throws IOException {
    // Runs first so the header and collection-set fields from InfoSerializer lead the object; the
    // cast is unchecked because this override takes a plain FlowInfo.
    super.writeBody((S) info, jsonGenerator, serializerProvider);

    jsonGenerator.writeStringField(ProcessSchema.Process.type, ProcessType.flow.toString());
    jsonGenerator.writeStringField(ProcessSchema.Process.id, info.getID());
    jsonGenerator.writeStringField(ProcessSchema.Process.name, info.getName());

    String tags = info.getTags();
    // Tags are written only when non-empty. When the protocol config forbids mixed case they are
    // lowercased first, and the same string feeds both the tags field and the domain tags.
    if (!StringUtil.isEmpty(tags)) {
      if (!getProtocolConfig().isMixedCaseTagsAllowed()) {
        tags = StringUtil.toLowerCase(tags);
      }
      jsonGenerator.writeStringField(FlowSchema.Flow.tags, tags);
      SerializerUtils.writeDomainTags(jsonGenerator, tags);
    }

    AnnotationSerializerUtil.serializePropertyInstances(jsonGenerator,
        info.getPropertyInstances());

    writeFlowDescriptor(jsonGenerator, info);

    String platformName = null;
    Object platformInfo = info.getPlatformInfo();
    if (platformInfo != null) {
      // The platform object is read through its fields by reflection; the Object cast makes
      // String.valueOf use its Object overload, and the result is reused below by
      // writePlatformModeMeta.
      platformName = String.valueOf((Object) ReflectUtil.returnInstanceFieldIfExists(platformInfo, "name"));

      jsonGenerator.writeObjectFieldStart(FlowSchema.Flow.platformInfo);
      jsonGenerator.writeStringField(FlowSchema.Flow.platformInfoType.name, platformName);

      String platformVendor = (String) ReflectUtil
          .returnInstanceFieldIfExists(platformInfo, "vendor");
      // Vendor and version are optional inside platformInfo, so an empty or missing value leaves
      // the key out, while name is written unconditionally.
      if (!StringUtil.isEmpty(platformVendor)) {
        jsonGenerator.writeStringField(FlowSchema.Flow.platformInfoType.vendor, platformVendor);
      }

      String platformVersion = (String) ReflectUtil
          .returnInstanceFieldIfExists(platformInfo, "version");
      if (!StringUtil.isEmpty(platformVersion)) {
        jsonGenerator.writeStringField(FlowSchema.Flow.platformInfoType.version, platformVersion);
      }

      jsonGenerator.writeEndObject();
    }
    // Called even when platformInfo is null; platformName then stays null and the method writes
    // nothing.
    writePlatformModeMeta(info, jsonGenerator, platformName);

    SerializerUtils.writeOwner(jsonGenerator, FlowSchema.Flow.owner);

    // A flow lists two parents, its app and its cascade, in that order.
    jsonGenerator.writeArrayFieldStart(ChildSchema.ProcessChild.parents);
    SerializerUtils.writeTypeID(jsonGenerator, ProcessType.app.toString(), info.getAppInfo().getID());
    SerializerUtils.writeTypeID(jsonGenerator, ProcessType.cascade.toString(), info.getCascadeID());
    jsonGenerator.writeEndArray();

    new TapSerializer();
    TapSerializer.writeReducedTapsInfo(jsonGenerator, FlowSchema.Flow.sources, info.getSourceInfo());
    TapSerializer.writeReducedTapsInfo(jsonGenerator, FlowSchema.Flow.sinks, info.getSinkInfo());
    TapSerializer.writeReducedTapsInfo(jsonGenerator, FlowSchema.Flow.traps, info.getTrapInfo());

    writeChildren(jsonGenerator, FlowSchema.Flow.children, ProcessType.step.toString(), info.getStepIDs());
    // The hash and the graph are optional and are left out entirely when absent, instead of being
    // written as null.
    String canonicalHash = info.getCanonicalHash();
    if (canonicalHash != null)
      jsonGenerator.writeStringField(FlowSchema.Flow.canonicalHash, canonicalHash);
    if (info.hasGraphInfo())
      writeElementGraph(jsonGenerator, FlowSchema.Flow.graph, info.getElementGraphInfo());
  }

  protected static void writePlatformModeMeta(FlowInfo flowInfo, JsonGenerator jsonGenerator,
                                              String platformName)
      throws IOException {
    // Only platform names local and hadoop, compared after lowercasing, produce mode fields, and
    // any other name writes nothing. For example, HADOOP with getIsLocal() true gives platformMode
    // hadoop and platformRunMode serial, and false gives parallel, while local is always serial.
    if (platformName == null)
      return;

    platformName = platformName.toLowerCase();
    if (platformName.equals("local")) {
      jsonGenerator.writeStringField(FlowSchema.Flow.platformMode, platformName);
      jsonGenerator.writeStringField(FlowSchema.Flow.platformRunMode, "serial");
    } else if (platformName.equals("hadoop")) {
      jsonGenerator.writeStringField(FlowSchema.Flow.platformMode, platformName);
      jsonGenerator.writeStringField(FlowSchema.Flow.platformRunMode, flowInfo.getIsLocal() ? "serial" : "parallel");
    }
  }

  private void writeElementGraph(JsonGenerator jsonGenerator, String graph,
                                 ElementGraphInfo elementGraphInfo) throws IOException {
    // The graph goes under its own named object holding the serialized ElementGraphInfo.
    jsonGenerator.writeObjectFieldStart(graph);
    jsonGenerator.writeObject(elementGraphInfo);
    jsonGenerator.writeEndObject();
  }

  private void writeFlowDescriptor(JsonGenerator jsonGenerator, FlowInfo flowInfo)
      throws IOException {
    String descriptorName = FlowSchema.Flow.flowDescriptor;
    Map<String, String> flowDescriptor = flowInfo.getFlowDescriptor();
    writeDescriptor(jsonGenerator, descriptorName, flowDescriptor);
  }
}
