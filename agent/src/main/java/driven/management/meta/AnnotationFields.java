/*
 * Shared string constants naming the operation and resource type and class keys.
 */
package driven.management.meta;

public class AnnotationFields
  {
  public static final String OPERATION_TYPE = "operationType";
  public static final String OPERATION_CLASS = "operationClass";
  public static final String RESOURCE_TYPE = "resourceType";
  public static final String RESOURCE_CLASS = "resourceClass";
  }
