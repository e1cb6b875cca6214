package BelvoVik;

/**
 * Combines ExtensionBase and ExtensionAware.
 */
public interface ExtensionMarker extends ExtensionBase, ExtensionAware {
}
