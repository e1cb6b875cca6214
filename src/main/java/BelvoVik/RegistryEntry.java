package BelvoVik;

/**
 * An entry that HandlerRegistry keeps.
 */
interface RegistryEntry {
}
