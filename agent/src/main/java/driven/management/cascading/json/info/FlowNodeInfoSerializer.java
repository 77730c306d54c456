package driven.management.cascading.json.info;

import driven.fasterxml.jackson.core.JsonGenerator;
import driven.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.info.FlowNodeInfo;

import java.io.IOException;

/**
 * Serializes FlowNodeInfo instances to JSON.
 *
 * @param <N> the type of FlowNodeInfo subclass to be serialized to json
 */
public abstract class FlowNodeInfoSerializer<N extends FlowNodeInfo> extends InfoSerializer<N> {

  /* (non-Javadoc)
  * @see driven.management.json.DocSerializer#handledType()
  * @return FlowNodeInfo.class
  */
  @Override
  public Class<N> handledType() {
    // Double cast widens FlowNodeInfo.class to Class<N>, since a class literal cannot carry the
    // type parameter.
    return (Class<N>) (Class) FlowNodeInfo.class;
  }

  /* (non-Javadoc)
     * @see driven.fasterxml.jackson.databind.JsonSerializer#serialize(java.lang.Object, driven.fasterxml.jackson.core.JsonGenerator, driven.fasterxml.jackson.databind.SerializerProvider)
   */
  @Override
  public void serialize(N flowNodeInfo, JsonGenerator jsonGenerator,
                        SerializerProvider serializerProvider) throws IOException {
    jsonGenerator.writeStartObject();
    writeBody(flowNodeInfo, jsonGenerator, serializerProvider);
    jsonGenerator.writeEndObject();
  }

}
