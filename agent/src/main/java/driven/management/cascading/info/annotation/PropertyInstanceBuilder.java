/*
 * Fluent builder for PropertyInstance: each setter stores one field and returns the builder for
 * chaining. createPropertyInstance passes the fields to the package-private constructor, leaving
 * unset ones null. The processor fills it in for each annotated element.
 */
package driven.management.cascading.info.annotation;

import cascading.management.annotation.Visibility;

import java.util.List;

public class PropertyInstanceBuilder
  {
  private String name;
  private List<String> value;
  private Visibility visibility;
  private String description;
  private String configurationKey;
  private List<String> defaultValue;
  private PropertyValueSanitizer sanitizer;

  public PropertyInstanceBuilder setName( String name )
    {
    this.name = name;
    return this;
    }

  public PropertyInstanceBuilder setValue( List<String> value )
    {
    this.value = value;
    return this;
    }

  public PropertyInstanceBuilder setVisibility( Visibility visibility )
    {
    this.visibility = visibility;
    return this;
    }

  public PropertyInstanceBuilder setDescription( String description )
    {
    this.description = description;
    return this;
    }

  public PropertyInstanceBuilder setConfigurationKey( String configurationKey )
    {
    this.configurationKey = configurationKey;
    return this;
    }

  public PropertyInstanceBuilder setDefaultValue( List<String> defaultValue )
    {
    this.defaultValue = defaultValue;
    return this;
    }

  public PropertyInstanceBuilder setSanitizer( PropertyValueSanitizer sanitizer )
    {
    this.sanitizer = sanitizer;
    return this;
    }

  /**
   * Each call builds a new instance sharing the builder's current list references; the lists are
   * not copied.
   */
  public PropertyInstance createPropertyInstance()
    {
    return new PropertyInstance(
      name,
      value,
      visibility,
      description,
      configurationKey,
      defaultValue,
      sanitizer );
    }
  }
