package BelvoVik;

/**
 * Numbered records, each holding the number of the record that follows it (0 for none).
 */
class RecordStore {
    private final long[] links;

    public RecordStore(int size) {
        this.links = new long[size];
    }

    public long readLink(int index) {
        return links[index];
    }

    public void writeLink(int index, long value) {
        links[index] = value;
    }
}
