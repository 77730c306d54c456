/*
 * Writes the parents array of a flow slice as app, flow, step and then the synthetic node that the
 * slice belongs to.
 */
package driven.management.cascading2.json.info;

import driven.fasterxml.jackson.core.JsonGenerator;
import driven.management.cascading.info.FlowSliceInfo;
import driven.management.cascading.json.info.FlowSliceInfoSerializer;
import driven.management.cascading2.info.Cascading2FlowNodeInfo;
import driven.management.json.SerializerUtils;
import driven.management.meta.ProcessType;
import driven.management.schema.ChildSchema;

import java.io.IOException;

public class Cascading2FlowSliceInfoSerializer extends FlowSliceInfoSerializer {
    @Override
    protected void writeParents(JsonGenerator jsonGenerator, FlowSliceInfo flowSliceInfo) throws IOException {
        jsonGenerator.writeArrayFieldStart(ChildSchema.ProcessChild.parents);
        SerializerUtils.writeTypeID(jsonGenerator, ProcessType.app.toString(), flowSliceInfo.getAppID());
        SerializerUtils.writeTypeID(jsonGenerator, ProcessType.flow.toString(), flowSliceInfo.getFlowID());
        SerializerUtils.writeTypeID(jsonGenerator, ProcessType.step.toString(), flowSliceInfo.getStepID());
        // The node id is not read from the slice; it is built by Cascading2FlowNodeInfo.makeID
        // from the slice's app, flow and step ids and the kind's enum name. A null kind is passed
        // on as null rather than dereferenced.
        Enum kind = flowSliceInfo.getKind();
        String nodeID = Cascading2FlowNodeInfo.makeID(flowSliceInfo.getAppID(), flowSliceInfo.getFlowID(), flowSliceInfo.getStepID(), kind == null ? null : kind.name() );
        SerializerUtils.writeTypeID(jsonGenerator, ProcessType.node.toString(), nodeID);
        jsonGenerator.writeEndArray();
    }
}
