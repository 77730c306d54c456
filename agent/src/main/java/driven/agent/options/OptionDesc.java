/*
 * Runtime field annotation holding a description string, read by reflection to describe option
 * fields.
 */
package driven.agent.options;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface OptionDesc
  {
  String value();
  }
