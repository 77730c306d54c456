package driven.agent.flow.hive;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.hive.ql.hooks.Redactor;

/**
 * Masks the values an INSERT ... VALUES statement carries, each literal becoming "?", so the
 * statement can be reported without its data; e.g. INSERT INTO t VALUES (1, 'x') gives
 * INSERT INTO t VALUES (?, ?). Other statements are returned as they are.
 */
public class DrivenInsertQuerySanitizer extends Redactor
  {
  /**
   * Group 1 runs up to the first "values" that follows whitespace, case-insensitive and across
   * line breaks. Group 2 is the rest, the only part that is masked.
   */
  private static final Pattern INSERT_VALUES = Pattern.compile( "(?is)^(\\s*insert\\s.*?\\svalues)(.*)$" );
  /**
   * This matches quoted strings with backslash escapes, signed decimal or exponent numbers, and
   * the words true, false and null.
   */
  private static final Pattern LITERAL = Pattern.compile( "(?i)'(?:[^'\\\\]|\\\\.)*'|\"(?:[^\"\\\\]|\\\\.)*\"|[-+]?\\b\\d+(?:\\.\\d+)?(?:e[-+]?\\d+)?\\b|\\b(?:true|false|null)\\b" );

  @Override
  public String redactQuery( String query )
    {
    if( query == null )
      return null;

    Matcher matcher = INSERT_VALUES.matcher( query );

    if( !matcher.matches() )
      return query;

    return matcher.group( 1 ) + LITERAL.matcher( matcher.group( 2 ) ).replaceAll( "?" );
    }
  }
