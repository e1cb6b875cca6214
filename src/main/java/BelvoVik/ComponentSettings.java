package BelvoVik;

/**
 * Common base of the settings objects that a component hands out (firewall, proxy ...).
 */
public abstract class ComponentSettings
{
}
