/*
 * Points at a record by index in a RecordStore and follows or sets its link through readLink and
 * writeLink; a pointer made without a store keeps its next pointer in memory instead.
 */
package BelvoVik;

class RecordPointer {
    private RecordStore store;
    public int index;
    private RecordPointer pendingNext;

    public RecordPointer(RecordStore store, int index) {
        this.store = store;
        this.index = index;
    }

    public RecordPointer() {
        this.index = -1;
    }

    public RecordPointer next() {
        if (this.store == null) {
            return this.pendingNext;
        }

        long value = this.store.readLink(this.index);
        // A stored link of 0 means no next record, and setNext(null) writes 0, so a record at
        // index 0 cannot be linked to.
        if (value == 0) {
            return null;
        }

        return new RecordPointer(this.store, (int) value);
    }

    public void setNext(RecordPointer next) {
        if (this.store == null) {
            this.pendingNext = next;
        } else {
            this.store.writeLink(this.index, next == null ? 0 : next.index);
        }
    }

    public static RecordRef toRef(RecordPointer pointer) {
        return new RecordRef(pointer.store, pointer.index);
    }
}
