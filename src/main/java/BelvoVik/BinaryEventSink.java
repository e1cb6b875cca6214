package BelvoVik;

/**
 * Marks an event sink that takes binary blocks.
 */
public interface BinaryEventSink {
}
