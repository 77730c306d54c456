/*
 * Base for the agent's Info serializers. Subclasses that override writeBody call this one first,
 * and the rest inherit it, so every document starts with the header and collection set. The
 * helpers below let subclasses append typed child lists and descriptor maps to whatever object is
 * currently open.
 */
package driven.management.cascading.json.info;

import driven.fasterxml.jackson.core.JsonGenerator;
import driven.fasterxml.jackson.databind.SerializerProvider;
import driven.management.cascading.info.Info;
import driven.management.json.DocSerializer;
import driven.management.json.SerializerUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

/**
 * Base class for serializing Info data to JSON.
 *
 * @param <I> must be subclass of Info
 */
public abstract class InfoSerializer<I extends Info> extends DocSerializer<I> {

    @Override
    public String getDocumentType() {
        return "Info";
    }

    /**
     * Writes Info related data to JSON.
     *
     * @param info              of type Info
     * @param jsonGenerator     driven.fasterxml.jackson.core.JsonGenerator instance
     * @param serializerProvider driven.fasterxml.jackson.databind.SerializerProvider instance
     */
    protected void writeBody(I info, JsonGenerator jsonGenerator, SerializerProvider serializerProvider)
            throws IOException {
        addHeader(info.getID(), jsonGenerator);
    }

    @Override
    protected void addHeader(String ID, JsonGenerator jsonGenerator) throws IOException {
        super.addHeader(ID, jsonGenerator);
        // Adds the collection-set field right after the header that DocSerializer writes for this
        // ID.
        SerializerUtils.writeCollectionSet(jsonGenerator);
    }

    protected void writeChildren(JsonGenerator jsonGenerator, String childrenField, String childrenType,
                                 Collection<String> children)
            throws IOException {
        jsonGenerator.writeArrayFieldStart(childrenField);
        // An empty collection yields an empty array; children must not be null, or the for-each
        // throws NullPointerException.
        for (String child : children) {
            SerializerUtils.writeTypeID(jsonGenerator, childrenType, child);
        }
        jsonGenerator.writeEndArray();
    }

    protected void writeDescriptor(JsonGenerator jsonGenerator, String descriptorName,
                                   Map<String, String> flowDescriptor)
            throws IOException {
        jsonGenerator.writeObjectFieldStart(descriptorName);
        for (String key : flowDescriptor.keySet()) {
            String descriptorValue = flowDescriptor.get(key);
            // values are separated by the record separator character
            String[] list = (descriptorValue != null) ? descriptorValue.split("\\u001E") : new String[0];
            jsonGenerator.writeArrayFieldStart(key);

            for (int ii = 0; ii < list.length; ii++) {
                jsonGenerator.writeString(list[ii]);
            }

            jsonGenerator.writeEndArray();
        }
        jsonGenerator.writeEndObject();
    }
}
