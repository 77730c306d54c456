/*
 * Turns the name-keyed property map into a list ordered by an @PropertyOrder setting: declaration
 * order, alphabetical order by name, or an explicit list of names. The default sorter uses
 * declaration order, which follows the map's insertion order.
 */
package driven.management.cascading.info.annotation;

import cascading.CascadingException;
import cascading.management.annotation.Order;
import cascading.management.annotation.PropertyOrder;

import driven.extension.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class PropertySorter
  {
  static PropertySorter DEFAULT_PROPERTY_SORTER = new PropertySorter( Order.DECLARED, new String[]{} );

  private Order order;
  private String[] propertyOrder;

  private PropertySorter( Order order, String[] propertyOrder )
    {
    this.order = order;
    this.propertyOrder = propertyOrder;
    }

  public List<PropertyInstance> sort( Map<String, PropertyInstance> unsortedProperties )
    {
    // An order matched by none of the branches below falls through to this empty list.
    List<PropertyInstance> properties = Collections.emptyList();

    // A null order is treated the same as DECLARED.
    if( order == null || order == Order.DECLARED )
      {
      properties = Lists.newArrayList( unsortedProperties.values() );
      }

    if( order == Order.ALPHABETICAL )
      {
      properties = Lists.newArrayList( unsortedProperties.values() );
      Collections.sort( properties );
      }

    // Example: properties {"b","a"} against found names a and b returns [b, a], while {"a"}
    // against two found names fails the size check. A listed name that was never found throws as
    // well.
    if( order == Order.GIVEN )
      {
      if( propertyOrder.length != unsortedProperties.size() )
        throw new CascadingException( String.format( "given @PropertyOrder does not list all found userProperties: given: %s vs. found: %s.\nMake sure all @Property annotations are on  public fields/methods.",
          Arrays.toString( propertyOrder ), unsortedProperties.keySet().toString() ) );

      List<PropertyInstance> orderedProperties = Lists.newArrayList();

      // match from the collected dynamicProperty
      for( String propName : propertyOrder )
        {
        PropertyInstance info = unsortedProperties.get( propName );

        if( info == null )
          throw new CascadingException( String.format( "Could not find @Property with name %s ", propName ) );

        orderedProperties.add( info );
        }

      return orderedProperties;
      }

    return properties;
    }

  public static PropertySorter sorterForOrder( PropertyOrder order )
    {
    return new PropertySorter( order.order(), order.properties() );
    }

  @Override
  public String toString()
    {
    final StringBuilder sb = new StringBuilder();
    sb.append( "PropertySorter{" );
    sb.append( "order=" ).append( order );
    sb.append( ", propertyOrder=" ).append( Arrays.toString( propertyOrder ) );
    sb.append( '}' );
    return sb.toString();
    }
  }
