package BelvoVik;

/**
 * Marks an extension.
 */
public interface ExtensionBase {
}
