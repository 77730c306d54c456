/*
 * Declares a runtime-visible field annotation that holds one or more description strings under an
 * optional key; value has no default, so every use must supply it.
 */
package driven.management.schema.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value=RetentionPolicy.RUNTIME)
@Target(value={ElementType.FIELD})
@Inherited()
public @interface TermDescription {
    String key() default "";
    String[] value();
}
