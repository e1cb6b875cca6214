package BelvoVik;

/**
 * A record named by its store and index.
 */
class RecordRef {
    final RecordStore store;
    final int index;

    RecordRef(RecordStore store, int index) {
        this.store = store;
        this.index = index;
    }
}
