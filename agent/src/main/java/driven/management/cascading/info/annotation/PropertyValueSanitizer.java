/*
 * Masks property values before they are exposed, using either a regex whose every match becomes
 * "*" or a Sanitizer class called per visibility. The Sanitizer is created lazily through its
 * public no-arg constructor, once per PropertyValueSanitizer, and a failed creation is never
 * retried. apply reads the instance's raw values; on any sanitizer failure it substitutes a
 * placeholder message and logs instead of returning the unmasked value.
 */
package driven.management.cascading.info.annotation;

import cascading.management.annotation.Sanitizer;
import cascading.management.annotation.Visibility;

import driven.common.util.ThrowableUtil;
import driven.common.util.logging.DrivenLogger;

import java.util.ArrayList;
import java.util.List;

class PropertyValueSanitizer
  {
  public static String DEFAULT_REPLACEMENT = "*";

  /** matches are replaced with DEFAULT_REPLACEMENT */
  private String regex;
  private Class<? extends Sanitizer> sanitizerClass;
  private Sanitizer sanitizer;
  /**
   * Set after the first failed instantiation so later calls return null immediately instead of
   * retrying.
   */
  private boolean createFailed = false;

  public PropertyValueSanitizer( String regex )
    {
    // A null regex is accepted here, but an empty one is rejected.
    if( regex != null && regex.isEmpty() )
      throw new IllegalArgumentException( "regex cannot be empty" );

    this.regex = regex;
    this.sanitizerClass = null;
    }

  public PropertyValueSanitizer( Class<? extends Sanitizer> sanitizerClass )
    {
    this.regex = null;
    this.sanitizerClass = sanitizerClass;
    }

  /**
   * Example: regex "[0-9]+" turns "abc123x45" into "abc*x*". A null raw value list returns null,
   * and the visibility matters only to a Sanitizer class.
   */
  public List<String> apply( PropertyInstance instance, Visibility visibility )
    {
    List<String> values = instance.getValueRaw();

    if( values == null )
      return null;

    List<String> processed = new ArrayList<>();

    for( String value : values )
      {
      // use the sanitizer class if given, otherwise apply the regex
      if( sanitizerClass != null )
        {
        Sanitizer sanitizer = getSanitizer();

        // When the Sanitizer cannot be created, the result is a single placeholder entry and all
        // remaining values are dropped.
        if( sanitizer == null )
          {
          processed.add( String.format( "[could not create sanitizer: %s, hiding unsanitized value, see application logs]", sanitizerClass.getName() ) );
          return processed;
          }

        try
          {
          // A failure on one value adds a placeholder for that value only; processing continues
          // with the next value.
          processed.add( sanitizer.apply( visibility, value ) );
          }
        catch( Throwable throwable )
          {
          ThrowableUtil.propagateIfVME( throwable );
          DrivenLogger.LOG.warn( "failed to apply sanitizer: {}, using visibility: {}",
            sanitizerClass.getName(), visibility.name(), throwable );

          processed.add( String.format( "[sanitizer: %s, failed on visibility: %s, hiding unsanitized value, see application logs]", sanitizerClass.getName(), visibility.name() ) );
          }
        }
      else
        {
        processed.add( value.replaceAll( regex, DEFAULT_REPLACEMENT ) );
        }
      }

    return processed;
    }

  /**
   * synchronized so concurrent callers create at most one Sanitizer and see a consistent
   * createFailed flag.
   */
  protected synchronized Sanitizer getSanitizer()
    {
    if( createFailed )
      return null;

    if( sanitizer != null )
      return sanitizer;

    try
      {
      sanitizer = sanitizerClass.getConstructor().newInstance();

      return sanitizer;
      }
    catch( Throwable throwable )
      {
      ThrowableUtil.propagateIfVME( throwable );

      createFailed = true;

      DrivenLogger.LOG.warn( "failed to instantiate {}, sanitizer implementations require a default no-arg constructor",
        sanitizerClass.getName(), throwable );

      return null;
      }
    }

  @Override
  public String toString()
    {
    final StringBuilder sb = new StringBuilder( "PropertyValueSanitizer{" );
    sb.append( "regex='" ).append( regex ).append( '\'' );
    sb.append( ", sanitizerClass=" ).append( sanitizerClass );
    sb.append( '}' );
    return sb.toString();
    }
  }
