package BelvoVik;

/**
 * Marks a type that knows of extensions.
 */
public interface ExtensionAware {
}
