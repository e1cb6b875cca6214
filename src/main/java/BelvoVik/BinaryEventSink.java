package BelvoVik;

/**
 * An event sink that also takes binary blocks; EventSink already declares them.
 */
public interface BinaryEventSink extends EventSink {
}
