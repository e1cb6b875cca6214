package BelvoVik;

/**
 * Functions that not every platform offers; see PlatformUtil.isSupported.
 */
public enum Capability
{
  FIREWALL_AUTO_DETECT
}
