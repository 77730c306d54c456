/*
 * Builds FailoverHosts from a host string split on commas and whitespace, and checks that entries
 * that don't parse as URLs are dropped, that nextHost cycles through the rest in order, and that a
 * string with no valid host throws DrivenException.
 */
package driven.common.rest;

import org.junit.Test;

import driven.DrivenException;

import static org.junit.Assert.assertEquals;

public class FailoverHostsTest {

  @Test
  public void malformedHostsAreSkipped() {
    FailoverHosts hosts = new FailoverHosts("http://localhost:8080, not-a-url  https://localhost:8443/path", false);

    assertEquals(2, hosts.getHostCount());
    assertEquals("http://localhost:8080", hosts.getActiveHost().toURI());
    hosts.nextHost();
    // toURI keeps the scheme, host and port; the /path is dropped.
    assertEquals("https://localhost:8443", hosts.getActiveHost().toURI());
    hosts.nextHost();
    assertEquals("http://localhost:8080", hosts.getActiveHost().toURI());
  }

  @Test(expected = DrivenException.class)
  public void noValidHostFails() {
    new FailoverHosts("nothing here");
  }
}
