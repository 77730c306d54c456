/*
 * Keeps PropertyInstances keyed by name in insertion order and decides what happens when a name
 * arrives a second time. A newcomer replaces the existing entry only if it is more restrictive, or
 * if it has the same visibility and a different non-null value. The replacement first absorbs any
 * description, configuration key, default or sanitizer it lacks. getProperties hands the map to
 * the current sorter, which the processor may swap out.
 */
package driven.management.cascading.info.annotation;

import cascading.management.annotation.Visibility;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static cascading.management.annotation.Visibility.PRIVATE;
import static cascading.management.annotation.Visibility.PROTECTED;
import static cascading.management.annotation.Visibility.PUBLIC;

public class PropertyCollection
  {
  /** Represents no dynamic Property information. */
  public static PropertyCollection NULL = new PropertyCollection();

  PropertySorter sorter = PropertySorter.DEFAULT_PROPERTY_SORTER;
  /**
   * LinkedHashMap keeps first-insertion order, which DECLARED sorting relies on. Replacing a key
   * with put keeps that key's original position.
   */
  private Map<String, PropertyInstance> userProperties = new LinkedHashMap<>();

  public void addProperty( PropertyInstance newPropertyInstance )
    {
    PropertyInstance existing = userProperties.get( newPropertyInstance.getName() );

    if( existing == null )
      {
      userProperties.put( newPropertyInstance.getName(), newPropertyInstance );
      }
    else if( shouldReplace( existing, newPropertyInstance ) )
      {
      // compose information from existing to create a combined instance
      newPropertyInstance.completeMissingInformation( existing );
      userProperties.put( newPropertyInstance.getName(), newPropertyInstance );
      }
    }

  /**
   * Examples: existing PUBLIC and given PRIVATE replaces; existing PROTECTED and given PUBLIC
   * keeps the existing entry; both PUBLIC with ["a"] versus ["b"] replaces, while equal lists or a
   * null given value do not.
   */
  private boolean shouldReplace( PropertyInstance existing, PropertyInstance given )
    {
    Visibility existingVisibility = existing.getVisibility();
    Visibility givenVisibility = given.getVisibility();

    // if PUBLIC, always replace with protected or private
    if( existingVisibility == PUBLIC && ( givenVisibility == PROTECTED || givenVisibility == PRIVATE ) )
      return true;

    // if PROTECTED and new is PRIVATE, replace otherwise no
    if( existingVisibility == PROTECTED && givenVisibility == PRIVATE )
      return true;

    // if same visibility and the given has a different value
    if( existingVisibility == givenVisibility && given.getValueRaw() != null && !given.getValueRaw().equals( existing.getValueRaw() ) )
      return true;

    return false;
    }

  /**
   * Returns the live backing map, not a copy, so changes made through it affect later sorting.
   */
  public Map<String, PropertyInstance> getPropertiesMap()
    {
    return userProperties;
    }

  public List<PropertyInstance> getProperties()
    {
    return sorter.sort( userProperties );
    }

  public void setSorter( PropertySorter sorter )
    {
    this.sorter = sorter;
    }
  }
