/*
 * Marks a metadata field that may hold null. MetaBase.validate reads it reflectively, which
 * requires runtime retention.
 */
package driven.management.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface NullAllowed
    {
    }
