/*
 * Checks that redactQuery puts ? in place of each literal of an INSERT ... VALUES list, including
 * quoted commas, escaped quotes, exponents and null, and returns other statements unchanged, even
 * INSERT ... SELECT.
 */
package driven.agent.flow.hive;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DrivenInsertQuerySanitizerTest
  {
  private final DrivenInsertQuerySanitizer sanitizer = new DrivenInsertQuerySanitizer();

  @Test
  public void insertedValuesAreMaskedAndOtherStatementsKept()
    {
    // The quoted 'a, b' is a single value and the separators keep their spacing, so each tuple
    // shows three marks.
    assertEquals( "insert into t values (?, ?, ?), (?, ?, ?)", sanitizer.redactQuery( "insert into t values (1, 'a, b', -2.5e3), ('it\\'s', \"q\", null)" ) );
    assertEquals( "INSERT INTO TABLE t2 PARTITION (p=1) VALUES (?)", sanitizer.redactQuery( "INSERT INTO TABLE t2 PARTITION (p=1) VALUES (42)" ) );
    assertEquals( "SELECT * FROM t WHERE a = 'secret'", sanitizer.redactQuery( "SELECT * FROM t WHERE a = 'secret'" ) );
    assertEquals( "INSERT INTO t SELECT 1 FROM s", sanitizer.redactQuery( "INSERT INTO t SELECT 1 FROM s" ) );
    }
  }
