/*
 * One annotated property: its name, raw string values, visibility, descriptive metadata and an
 * optional sanitizer. getValues exposes one value list for each visibility from the declared level
 * down to PRIVATE, passing each through the sanitizer. Raw values and the sanitizer are marked
 * @JsonIgnore, so serialized output carries only the per-visibility values and metadata.
 * completeMissingInformation is the only mutator; PropertyCollection uses it when one instance
 * replaces another. compareTo orders by name for alphabetical sorting.
 */
package driven.management.cascading.info.annotation;

import cascading.management.annotation.Visibility;

import driven.extension.common.collect.Maps;
import driven.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.Map;

import static cascading.management.annotation.Visibility.PRIVATE;
import static cascading.management.annotation.Visibility.PROTECTED;
import static cascading.management.annotation.Visibility.PUBLIC;

public class PropertyInstance implements Comparable<PropertyInstance>
  {
  private String name;
  private List<String> value;
  private Visibility visibility;
  private String description;
  private String configurationKey;
  private List<String> defaultValue;

  /**
   * Excluded from JSON, so sanitizer settings never appear alongside the values.
   */
  @JsonIgnore
  private PropertyValueSanitizer sanitizer;

  PropertyInstance( String name, List<String> value, Visibility visibility, String description, String configurationKey, List<String> defaultValue, PropertyValueSanitizer sanitizer )
    {
    this.name = name;
    this.value = value;
    this.visibility = visibility;
    this.description = description;
    this.configurationKey = configurationKey;
    this.defaultValue = defaultValue;
    this.sanitizer = sanitizer;
    }

  /**
   * Example: a PROTECTED property yields the keys PROTECTED and PRIVATE only, so PUBLIC viewers
   * get no entry. The TreeMap orders the keys by enum declaration order, and without a sanitizer
   * every entry is the same raw list.
   */
  public Map<Visibility, List<String>> getValues()
    {
    Map<Visibility, List<String>> values = Maps.newTreeMap();

    switch( visibility )
      {
      case PUBLIC:
        values.put( PUBLIC, sanitize( PUBLIC ) );
        values.put( PROTECTED, sanitize( PROTECTED ) );
        values.put( PRIVATE, sanitize( PRIVATE ) );
        break;

      case PROTECTED:
        values.put( PROTECTED, sanitize( PROTECTED ) );
        values.put( PRIVATE, sanitize( PRIVATE ) );
        break;

      default:
        // PRIVATE
        values.put( PRIVATE, sanitize( PRIVATE ) );
        break;
      }

    return values;
    }

  @JsonIgnore
  public List<String> getValue( Visibility visibility )
    {
    return sanitize( visibility );
    }

  @JsonIgnore
  private List<String> sanitize( Visibility visibility )
    {
    // Without a sanitizer the raw list is returned unchanged for every visibility.
    return sanitizer == null ? value : sanitizer.apply( this, visibility );
    }

  @JsonIgnore
  public List<String> getValueRaw()
    {
    return value;
    }

  public String getName()
    {
    return name;
    }

  public String getDescription()
    {
    return description;
    }

  public Visibility getVisibility()
    {
    return visibility;
    }

  public String getConfigurationKey()
    {
    return configurationKey;
    }

  public List<String> getDefaultValue()
    {
    return defaultValue;
    }

  @JsonIgnore
  PropertyValueSanitizer getSanitizer()
    {
    return sanitizer;
    }

  /**
   * Fills in only fields that are null or empty from the other instance; name, value and
   * visibility are never taken from it.
   */
  public PropertyInstance completeMissingInformation( PropertyInstance other )
    {
    if( description == null || description.isEmpty() )
      description = other.getDescription();

    if( configurationKey == null || configurationKey.isEmpty() )
      configurationKey = other.getConfigurationKey();

    if( defaultValue == null || defaultValue.isEmpty() )
      defaultValue = other.getDefaultValue();

    if( sanitizer == null )
      sanitizer = other.getSanitizer();

    return this;
    }

  @Override
  public int compareTo( PropertyInstance other )
    {
    // Uses plain String ordering, which is case-sensitive, so "Zeta" sorts before "alpha".
    return name.compareTo( other.getName() );
    }

  @Override
  public String toString()
    {
    final StringBuilder sb = new StringBuilder();
    sb.append( "DynamicProperty{" );
    sb.append( "name='" ).append( name ).append( '\'' );
    sb.append( ", value='" ).append( getValues() ).append( '\'' );
    sb.append( ", visibility=" ).append( visibility );
    sb.append( ", description='" ).append( description ).append( '\'' );
    sb.append( ", configurationKey='" ).append( configurationKey ).append( '\'' );
    sb.append( ", defaultValue='" ).append( defaultValue ).append( '\'' );
    sb.append( ", sanitizer=" ).append( sanitizer );
    sb.append( '}' );
    return sb.toString();
    }

  /**
   * Returns null for both a null and an empty list, otherwise the first element.
   */
  public static String getFirstOrNull( List<String> values )
    {
    if( values == null || values.isEmpty() )
      return null;

    return values.get( 0 );
    }
  }
