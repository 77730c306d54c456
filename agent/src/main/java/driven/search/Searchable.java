package driven.search;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a schema field as searchable: the name it is searched under, whether it lies in a nested
 * document, how its values parse and how their case is treated.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.FIELD )
public @interface Searchable
  {
  String fieldName() default "";

  /**
   * Defaults to a top-level field.
   */
  boolean isNestedField() default false;

  /**
   * An unset field parses as a plain string and keeps its case.
   */
  SearchType parseType() default SearchType.StringValue;

  SearchCase sensitivity() default SearchCase.Sensitive;
  }
