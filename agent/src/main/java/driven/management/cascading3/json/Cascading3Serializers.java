/*
 * Gathers the serializers the agent uses for Cascading 3 objects into one set. It holds common
 * serializers for fields, operations, pipes, schemes, taps and process edges, info serializers for
 * apps, cascades, slices, flows, steps, nodes and element graphs, and stats serializers. All of
 * them are added in the constructor. The only thing left to supply afterwards is the protocol
 * config provider, which Cascading3JsonSerialization sets.
 */
package driven.management.cascading3.json;

import driven.management.cascading.json.common.FieldsSerializer;
import driven.management.cascading.json.common.OperationSerializer;
import driven.management.cascading.json.common.PipeSerializer;
import driven.management.cascading.json.common.SchemeSerializer;
import driven.management.cascading.json.common.TapSerializer;
import driven.management.cascading.json.info.AppInfoSerializer;
import driven.management.cascading.json.info.CascadeInfoSerializer;
import driven.management.cascading.json.info.FlowSliceInfoSerializer;
import driven.management.cascading.json.stats.CascadeStatsSerializer;
import driven.management.cascading3.json.common.ProcessEdgeSerializer;
import driven.management.cascading3.json.info.Cascading3FlowElementGraphInfoSerializer;
import driven.management.cascading3.json.info.Cascading3FlowInfoSerializer;
import driven.management.cascading3.json.info.Cascading3FlowNodeInfoSerializer;
import driven.management.cascading3.json.info.Cascading3FlowStepInfoSerializer;
import driven.management.cascading3.json.stats.Cascading3AppStatsSerializer;
import driven.management.cascading3.json.stats.Cascading3FlowNodeStatsSerializer;
import driven.management.cascading3.json.stats.Cascading3FlowStatsSerializer;
import driven.management.cascading3.json.stats.Cascading3FlowStepStatsSerializer;
import driven.management.cascading3.json.stats.Cascading3SliceStatsSerializer;
import driven.management.json.CascadingSerializers;

public class Cascading3Serializers extends CascadingSerializers {
  public Cascading3Serializers() {
    // common
    addSerializer(new FieldsSerializer());
    addSerializer(new OperationSerializer());
    addSerializer(new PipeSerializer());
    addSerializer(new SchemeSerializer());
    addSerializer(new TapSerializer());
    // Needed because the flow and step info serializers emit their graph edges with writeObject,
    // and that call looks up a serializer for ProcessEdge.
    addSerializer(new ProcessEdgeSerializer());
    // metadata
    addSerializer(new AppInfoSerializer());
    addSerializer(new CascadeInfoSerializer());
    addSerializer(new FlowSliceInfoSerializer());
    // Flow, step, node and element-graph metadata use Cascading 3 subclasses, while app, cascade
    // and slice metadata keep the shared serializers.
    addSerializer(new Cascading3FlowInfoSerializer());
    addSerializer(new Cascading3FlowStepInfoSerializer());
    addSerializer(new Cascading3FlowNodeInfoSerializer());
    addSerializer(new Cascading3FlowElementGraphInfoSerializer());
    // stats
    addSerializer(new CascadeStatsSerializer());
    // Stats also mix the shared cascade stats serializer with Cascading 3 ones for apps, flows,
    // nodes, steps and slices.
    addSerializer(new Cascading3AppStatsSerializer());
    addSerializer(new Cascading3FlowStatsSerializer());
    addSerializer(new Cascading3FlowNodeStatsSerializer());
    addSerializer(new Cascading3FlowStepStatsSerializer());
    addSerializer(new Cascading3SliceStatsSerializer());
  }
}
