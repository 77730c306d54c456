/*
 * Checks how ProtocolTolerance matches version strings against glob patterns. The rules tested: ?
 * is one character, * any run, [..] and [!..] character sets, {..} alternatives, and a pattern
 * must match the whole version.
 */
package driven.management.protocol;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ProtocolToleranceTest {

  private ProtocolTolerance tolerance(String... globs) {
    return new ProtocolTolerance(ProtocolPluginAction.allow, null, Arrays.asList(globs));
  }

  @Test
  public void wildcardsMatchTheWholeVersion() {
    ProtocolTolerance tolerance = tolerance("2.2.*", "1.?");

    assertTrue(tolerance.matches("2.2.6"));
    assertTrue(tolerance.matches("1.5"));
    // ? stands for exactly one character, so 1.55 has one too many.
    assertFalse(tolerance.matches("1.55"));
    assertFalse(tolerance.matches("12.2.6"));
    // the dot is literal, not any character
    assertFalse(tolerance.matches("2x2.6"));
  }

  @Test
  public void setsAndAlternativesSelectVersions() {
    ProtocolTolerance tolerance = tolerance("{2.1,2.2}.[0-5]", "3.[!0]");

    assertTrue(tolerance.matches("2.1.5"));
    assertTrue(tolerance.matches("2.2.0"));
    // 6 is outside [0-5]; 2.3.1 fails below because 2.3 is not one of the alternatives.
    assertFalse(tolerance.matches("2.2.6"));
    assertFalse(tolerance.matches("2.3.1"));
    assertTrue(tolerance.matches("3.1"));
    assertFalse(tolerance.matches("3.0"));
  }

  @Test
  public void noGlobsNeverMatch() {
    assertFalse(tolerance().matches("2.2.6"));
  }
}
