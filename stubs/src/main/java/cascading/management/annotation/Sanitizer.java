/*
 * Stand-in for the Cascading framework (the host that loads the plug-in), written from the
 * plug-in's own callers: cleans a property's value for a visibility.
 */
package cascading.management.annotation;

public interface Sanitizer {

  String apply(Visibility visibility, String value);
}
