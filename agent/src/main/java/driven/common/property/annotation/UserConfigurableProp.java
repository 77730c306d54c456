package driven.common.property.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates the associated configuration field is user configurable, may be
 * altered externally with or without requiring a restart, and should be
 * frequently checked by client logic prior to usage.
 */
@Documented
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.CLASS)
public @interface UserConfigurableProp {
}
