/*
 * Names the stored properties of an annotation property; values is stored as a nested Values
 * object whose PRIVATE, PROTECTED and PUBLIC fields each hold a list of strings.
 */
package driven.management.schema;

import driven.management.schema.annotation.Storable;

public class AnnotationPropertySchema extends BaseSchema
  {
  @Storable
  public String name;
  @Storable
  public String visibility;

  @Storable
  public String description;
  @Storable
  public String configurationKey;
  @Storable
  public String defaultValue;

  @Storable(storeType = Values.class)
  public String values;

  public static class Values extends BaseSchema
    {
    @Storable(listOf = String.class)
    public String PRIVATE;

    @Storable(listOf = String.class)
    public String PROTECTED;

    @Storable(listOf = String.class)
    public String PUBLIC;
    }
  }
