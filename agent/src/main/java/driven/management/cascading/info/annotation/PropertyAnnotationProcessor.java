/*
 * Reads Cascading @Property annotations from an object's public methods and fields and turns each
 * one into a PropertyInstance. getPropertyCollection walks the class hierarchy from the topmost
 * superclass below Object down to the runtime class. Members seen later can therefore displace
 * earlier ones through PropertyCollection.addProperty, and a later @PropertyOrder replaces the
 * sorter. Each annotated element's value is read reflectively, flattened to strings and combined
 * with its description, sanitizer and configuration metadata through PropertyInstanceBuilder.
 * process returns the sorted list, and both entry points return early when the object is null or
 * the Property annotation class could not be loaded.
 */
package driven.management.cascading.info.annotation;

import cascading.CascadingException;
import cascading.management.annotation.Property;
import cascading.management.annotation.PropertyConfigured;
import cascading.management.annotation.PropertyDescription;
import cascading.management.annotation.PropertyOrder;
import cascading.management.annotation.PropertyRegexSanitizer;
import cascading.management.annotation.PropertySanitizer;

import driven.DrivenException;
import driven.common.util.ReflectUtil;
import driven.common.util.ThrowableUtil;
import driven.extension.common.collect.Lists;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

public class PropertyAnnotationProcessor
  {
  /**
   * Holds the Property annotation class when it can be loaded by name; null means annotations are
   * unsupported, and every entry point then returns early.
   */
  static Class<Annotation> PROPERTY_INFO = null;

  static
    {
    try
      {
      // The ClassNotFoundException is swallowed, so a missing class leaves the field null instead
      // of failing class initialization.
      PROPERTY_INFO = (Class<Annotation>) Class.forName( "cascading.management.annotation.Property" );
      }
    catch( ClassNotFoundException exception )
      {
      // ignore
      }
    }

  public static boolean cascadingVersionSupportsAnnotations()
    {
    return PROPERTY_INFO != null;
    }

  /** @param object examined for annotations. */
  public List<PropertyInstance> process( Object object )
    {
    // A null object or a missing annotation class yields an empty list rather than an error.
    if( object == null || !cascadingVersionSupportsAnnotations() )
      return Collections.emptyList();

    PropertyCollection collection = getPropertyCollection( object );

    return collection.getProperties();
    }

  /** @param object examined for annotations. */
  public PropertyCollection getPropertyCollection( Object object )
    {
    // Unlike process, this returns null rather than an empty collection, so callers must check for
    // it.
    if( object == null || !cascadingVersionSupportsAnnotations() )
      return null;

    PropertyCollection collection = new PropertyCollection();

    // process the super classes first and then the execution class
    Deque<Class> hierarchy = unrollClassHierarchy( object );

    while( !hierarchy.isEmpty() )
      {
      Class clazz = hierarchy.pop();

      // Every class carrying @PropertyOrder overwrites the sorter, so the most derived such class
      // decides the final ordering.
      if( clazz.isAnnotationPresent( PropertyOrder.class ) )
        {
        PropertyOrder order = (PropertyOrder) clazz.getAnnotation( PropertyOrder.class );
        collection.setSorter( PropertySorter.sorterForOrder( order ) );
        }

      List<AnnotatedElement> annotatedElements = new ArrayList<>();

      // getMethods and getFields include inherited public members, so an inherited member is read
      // again at each subclass level. addProperty keeps the first copy when visibility and value
      // are unchanged.
      Collections.addAll( annotatedElements, clazz.getMethods() );
      Collections.addAll( annotatedElements, clazz.getFields() );

      processMethodsAndFields( object, collection, annotatedElements );
      }

    return collection;
    }

  /** On a Method or a Field. */
  private void processMethodsAndFields( Object object, PropertyCollection runPropertiesAnnotation, List<AnnotatedElement> annotatedElements )
    {
    for( AnnotatedElement annotatedElement : annotatedElements )
      {
      if( !annotatedElement.isAnnotationPresent( PROPERTY_INFO ) )
        continue;

      Property annotation = annotatedElement.getAnnotation( Property.class );
      String name = annotation.name();

      // The value is fetched before the optional check, so a failing getter throws even on an
      // optional property.
      List<String> value = getValueFromObject( annotatedElement, object );

      // Only a null value is skipped for optional properties; an empty collection still produces
      // an instance with an empty list.
      if( value == null && getOptionalFrom( annotation ) )
        continue;

      PropertyInstanceBuilder instanceBuilder = new PropertyInstanceBuilder();

      instanceBuilder.setName( name ).setVisibility( annotation.visibility() );
      instanceBuilder.setValue( value );

      if( annotatedElement.isAnnotationPresent( PropertyDescription.class ) )
        instanceBuilder.setDescription( getDescription( annotatedElement ) );

      // When both sanitizer annotations are present, getSanitizer uses whichever comes first in
      // declaration order.
      if( annotatedElement.isAnnotationPresent( PropertySanitizer.class ) || annotatedElement.isAnnotationPresent( PropertyRegexSanitizer.class ) )
        instanceBuilder.setSanitizer( getSanitizer( annotatedElement ) );

      if( annotatedElement.isAnnotationPresent( PropertyConfigured.class ) )
        {
        PropertyConfigured propertyConfigured = (PropertyConfigured) annotatedElement.getAnnotation( PropertyConfigured.class );
        instanceBuilder.setConfigurationKey( propertyConfigured.value() );
        instanceBuilder.setDefaultValue( Lists.newArrayList( propertyConfigured.defaultValue() ) );
        }

      runPropertiesAnnotation.addProperty( instanceBuilder.createPropertyInstance() );
      }
    }

  /**
   * optional() is invoked reflectively and counts only when it returns a Boolean; a missing method
   * or any other result means not optional.
   */
  private boolean getOptionalFrom( Property annotation )
    {
    // looked up reflectively, the annotation may not declare optional()
    Object optional = ReflectUtil.invokeInstanceMethodIfExists( annotation, "optional" );

    if( optional != null && optional instanceof Boolean )
      return (Boolean) optional;

    return false;
    }

  private PropertyValueSanitizer getSanitizer( AnnotatedElement annotatedElement )
    {
    // Only annotations declared directly on the element are scanned, and the first sanitizer
    // annotation found determines the result.
    Annotation[] declared = annotatedElement.getDeclaredAnnotations();

    if( declared == null )
      return null;

    for( int i = 0; i < declared.length; i++ )
      {
      Annotation annotation = declared[ i ];

      if( annotation instanceof PropertySanitizer )
        {
        PropertySanitizer propertySanitizer = (PropertySanitizer) annotatedElement.getAnnotation( PropertySanitizer.class );

        try
          {
          // The sanitizer class is resolved by name, and a missing class is rethrown as
          // DrivenException rather than ignored.
          Class sanitizer = Class.forName( propertySanitizer.value() );

          return new PropertyValueSanitizer( sanitizer );
          }
        catch( ClassNotFoundException exception )
          {
          throw new DrivenException( exception );
          }
        }
      else if( annotation instanceof PropertyRegexSanitizer )
        {
        PropertyRegexSanitizer regexSanitizer = (PropertyRegexSanitizer) annotatedElement.getAnnotation( PropertyRegexSanitizer.class );

        return new PropertyValueSanitizer( regexSanitizer.value() );
        }
      }

    return null;
    }

  private String getDescription( AnnotatedElement annotatedElement )
    {
    PropertyDescription propertyDescription = (PropertyDescription) annotatedElement.getAnnotation( PropertyDescription.class );

    return propertyDescription.value();
    }

  /**
   * Calls the method with no arguments or reads the field, then flattens the result into strings.
   * For example, String[]{"a","b"} becomes ["a","b"], a List of classes becomes their names, and
   * an int[] is not an Object[], so it becomes a single String.valueOf entry. A null value returns
   * null, which drives the optional check.
   */
  private List<String> getValueFromObject( AnnotatedElement annotatedElement, Object object )
    {
    Object value = null;

    try
      {
      if( annotatedElement instanceof Method )
        {
        Method method = (Method) annotatedElement;
        // setAccessible suppresses Java access checks so the reflective call does not fail on
        // access grounds.
        method.setAccessible( true );
        value = method.invoke( object );
        }
      else
        {
        Field field = (Field) annotatedElement;
        field.setAccessible( true );
        value = field.get( object );
        }
      }
    catch( Throwable throwable )
      {
      // Virtual machine errors are rethrown as-is; every other failure is wrapped together with
      // the object's string form.
      ThrowableUtil.propagateIfVME( throwable );
      throw new CascadingException( String.format( "problem while fetching value from %s", object ), throwable );
      }

    if( value == null )
      return null;

    List<String> strings = new ArrayList<>();

    if( value instanceof Object[] )
      {
      for( Object obj : (Object[]) value )
        strings.add( valueFromObject( obj ) );
      }
    else if( value instanceof Iterable )
      {
      for( Object obj : (Iterable<?>) value )
        strings.add( valueFromObject( obj ) );
      }
    else
      {
      strings.add( valueFromObject( value ) );
      }

    return strings;
    }

  /**
   * Classes are rendered by their name, and null elements inside a collection become the string
   * "null".
   */
  private String valueFromObject( Object object )
    {
    if( object instanceof Class )
      return ( (Class) object ).getName();

    return String.valueOf( object );
    }

  /**
   * push adds at the head, so for C extends B extends A the deque pops A, B, C; Object itself is
   * never included.
   */
  private Deque<Class> unrollClassHierarchy( Object object )
    {
    Deque<Class> hierarchy = new ArrayDeque<>();

    Class klass = object.getClass();

    while( klass != Object.class )
      {
      hierarchy.push( klass );
      klass = klass.getSuperclass();
      }

    return hierarchy;
    }
  }
