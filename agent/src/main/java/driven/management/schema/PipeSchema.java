/*
 * Stored property names for a pipe element, extending ElementSchema with names, types, selectors
 * and operation details. The static constants list operation, splice and pipe type names. Because
 * they are static, BaseSchema leaves them untouched.
 */
package driven.management.schema;

import driven.management.schema.annotation.Storable;

public class PipeSchema extends ElementSchema
  {
  public static final PipeSchema Pipe = new PipeSchema();

  public static final String OPERATION_TYPE_FUNCTION = "Function";
  public static final String OPERATION_TYPE_FILTER = "Filter";
  public static final String OPERATION_TYPE_AGGREGATOR = "Aggregator";
  public static final String OPERATION_TYPE_BUFFER = "Buffer";
  public static final String OPERATION_TYPE_GROUP_ASSERTION = "GroupAssertion";
  public static final String OPERATION_TYPE_VALUE_ASSERTION = "ValueAssertion";

  public static final String SPLICE_TYPE_HASHJOIN = "HashJoin";
  public static final String SPLICE_TYPE_GROUPBY = "GroupBy";
  public static final String SPLICE_TYPE_MERGE = "Merge";
  public static final String SPLICE_TYPE_COGROUP = "CoGroup";

  public static final String PIPE_TYPE_CHECKPOINT = "Checkpoint";

  @Storable
  public String parentID;

  @Storable
  public String name;

  /**
   * type is the only field declared here that is marked as not allowing null.
   */
  @Storable(nullAllowed = false)
  public String type;

  @Storable(storeType = FieldsSchema.class)
  public String argumentSelector;

  @Storable(storeType = OperationSchema.class)
  public String operation;

  @Storable(storeType = FieldsSchema.class)
  public String fieldDeclaration;

  @Storable(storeType = FieldsSchema.class)
  public String outputSelector;

  @Storable
  public String operationType;

  @Storable
  public String spliceType;

  @Storable
  public String pipeType;

  @Storable
  public String joiner;

  @Storable(storeType = Integer.class)
  public String numSelfJoins;

  @Storable(storeType = FieldsSchema.class)
  public String declaredFields;

  @Storable(storeType = FieldsSchema.class)
  public String resultGroupFields;

  /**
   * Key and sorting selectors are lists of KeyMapSchema entries, each holding an ordinal, a name
   * and a FieldsSchema.
   */
  @Storable(listOf = KeyMapSchema.class)
  public String keySelectors;

  @Storable(listOf = KeyMapSchema.class)
  public String sortingSelectors;

  @Storable(storeType = Boolean.class)
  public String isSortReversed;

  /**
   * Nested schema for one selector entry; it has its own shared KeyMap instance and is named by
   * the same BaseSchema constructor.
   */
  public static class KeyMapSchema extends BaseSchema
    {
    public static final KeyMapSchema KeyMap = new KeyMapSchema();

    @Storable(storeType = Integer.class)
    public String ordinal;

    @Storable
    public String name;

    @Storable(storeType = FieldsSchema.class)
    public String fields;
    }
  }
