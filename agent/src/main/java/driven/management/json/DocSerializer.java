/*
 * Serializer base whose addHeader writes the current time in milliseconds as the last-update
 * field; its id argument is not written.
 */
package driven.management.json;

import driven.fasterxml.jackson.core.JsonGenerator;
import driven.management.schema.ProcessSchema;

import java.io.IOException;

public abstract class DocSerializer<I> extends CascadingSerializer<I> {

  protected void addHeader( String id, JsonGenerator jsonGenerator ) throws IOException {
    jsonGenerator.writeNumberField( ProcessSchema.Process.lastUpdateTime, System.currentTimeMillis() );
  }

}
