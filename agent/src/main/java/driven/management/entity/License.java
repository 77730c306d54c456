/*
 * License wraps a text under an id and, like the other entities, offers an empty instance.
 */
package driven.management.entity;

import driven.fasterxml.jackson.annotation.JsonCreator;
import driven.fasterxml.jackson.annotation.JsonProperty;

public class License extends Entity {

  final String text;
  /**
   * Private, so callers reach the empty license only through emptyObject.
   */
  private static final License EMPTY = new License();

  @JsonCreator
  public License(@JsonProperty("id") String id,
                 @JsonProperty("text") String text)
  {
    super(id, Entity.Type.license);
    this.text = text;
  }

  public License() {
    this.text = null;
  }

  public String getText() {
    return text;
  }

  @Override
  public Entity emptyObject() {
    return EMPTY;
  }
}
