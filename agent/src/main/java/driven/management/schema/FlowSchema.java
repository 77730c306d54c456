/*
 * Stored property names for a flow. It adds to the parents from ChildSchema its children, tags,
 * descriptor, planner and platform data, and graphs. The private constructor keeps Flow the only
 * instance. Companion schemas built in field initializers take the already assigned field names as
 * their scope.
 */
package driven.management.schema;

import driven.management.schema.annotation.Storable;
import driven.search.Searchable;

import static driven.search.SearchCase.Sensitive_Down;
import static driven.search.SearchType.StringValue;

public class FlowSchema extends ChildSchema
  {
  public static final FlowSchema Flow = new FlowSchema();

  @Storable(nullAllowed = false, listOf = RelationsSchema.class)
  public String children;
  /**
   * The scope is "children", since BaseSchema named the field before this initializer runs.
   */
  public RelationsSchema childrenType = new RelationsSchema( children );

  /**
   * Shares AppSchema's searchable field name for tags.
   */
  @Searchable(fieldName = AppSchema.searchableTag, parseType = StringValue, sensitivity = Sensitive_Down) // this is to support the "tacks"
  @Storable
  public String tags; // tack

  @Searchable(fieldName = AppSchema.searchableTag, isNestedField = true, parseType = StringValue, sensitivity = Sensitive_Down)
  @Storable(mapOf = String.class) // these are for keyed tacks
  public String domainTags;

  @Storable(mapOfListOf = String.class)
  public String flowDescriptor;

  @Searchable(parseType = StringValue, sensitivity = Sensitive_Down)
  @Storable
  public String version;

  @Storable
  public String owner;

  @Storable(storeType = PlannerInfoSchema.class)
  public String plannerInfo;

  @Storable(storeType = ElementGraphSchema.class)
  public String graph;

  /**
   * Scoped "graph"; ElementGraphSchema declares no Full fields, so the scope sets nothing there.
   */
  public ElementGraphSchema graphType = new ElementGraphSchema( graph );

  @Storable(listOf = ProcessEdgeSchema.class)
  public String flowStepGraph;

  @Searchable(parseType = StringValue)
  @Storable
  public String canonicalHash;

  @Storable(storeType = PlatformInfoSchema.class)
  public String platformInfo;

  public PlatformInfoSchema platformInfoType = new PlatformInfoSchema( platformInfo );

  @Storable
  public String platformRunMode;

  @Storable
  public String platformMode;

  private FlowSchema()
    {
    }
  }
