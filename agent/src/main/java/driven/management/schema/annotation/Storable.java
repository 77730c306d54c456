/*
 * Declares a field annotation that is kept at runtime so reflection can read it. It records how a
 * field is stored: its stored type, whether null is allowed, the name parts and their delimiter,
 * and the element types for list and map values.
 */
package driven.management.schema.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value= RetentionPolicy.RUNTIME)
@Target(value= {ElementType.FIELD})
@Inherited()
public @interface Storable{
    Class storeType() default String.class;
    boolean nullAllowed() default true;
    String[] nameElements() default { };
    char nameDelim() default ':';
    Class listOf() default Void.class;
    Class [] listOfAny() default {};
    Class mapOf() default Void.class;
    Class mapOfListOf() default Void.class;
    Class mapOfMapOf() default Void.class;
}
