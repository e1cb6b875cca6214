/*
 * Tests firewall settings: the authorization value derived from user and password, the refusal
 * with code 211 of changes while the connected flag is set, and a port default that follows the
 * firewall type unless a port was set.
 */
package BelvoVik;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Firewall settings. */
class FirewallSettingsTest
{
  @Test
  void userAndPasswordGiveBasicAuthorization()
  {
    FirewallSettings s = new FirewallSettings();
    s.setUser("Aladdin");
    s.setPassword("open sesame");
    assertEquals("QWxhZGRpbjpvcGVuIHNlc2FtZQ==", s.getAuthorization());
    // With both user and password empty, the authorization is the empty string.
    s.setUser("");
    s.setPassword("");
    assertEquals("", s.getAuthorization());
  }

  @Test
  void changesWhileConnectedAreRefused()
  {
    FirewallSettings s = new FirewallSettings();
    s.setConnected(true);
    assertEquals(211, assertThrows(ComponentException.class, () -> s.setHost("fw")).getCode());
    assertEquals(211, assertThrows(ComponentException.class, () -> s.setUser("u")).getCode());
    // The refused setHost leaves the host at its empty default.
    assertEquals("", s.getHost());
  }

  @Test
  void defaultPortFollowsType()
  {
    FirewallSettings http = new FirewallSettings();
    http.setType(1);
    assertEquals(80, http.getPort());
    FirewallSettings socks = new FirewallSettings();
    socks.setType(2);
    assertEquals(1080, socks.getPort());
    // An explicit port survives a later type change: type 1 would default to 80, but 3128 is kept.
    socks.setPort(3128);
    socks.setType(1);
    assertEquals(3128, socks.getPort());
  }
}
