/*
 * Tests a chain of records linked by index inside a RecordStore: pointers are rebuilt from store
 * and index each time, so a link set through one pointer is seen through another. A pointer
 * without a store keeps its link in the object itself.
 */
package BelvoVik;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class RecordPointerTest {

    static List<Integer> walk(RecordPointer p) {
        List<Integer> seen = new ArrayList<>();
        // Follows next() until null, collecting indexes.
        for (; p != null; p = p.next()) seen.add(p.index);
        return seen;
    }

    @Test
    void chainInStoreIsWalkedAndRelinked() {
        RecordStore store = new RecordStore(8);
        int[] chain = {5, 2, 7, 3};
        for (int i = 0; i + 1 < chain.length; i++)
            new RecordPointer(store, chain[i]).setNext(new RecordPointer(store, chain[i + 1]));
        assertEquals(List.of(5, 2, 7, 3), walk(new RecordPointer(store, 5)));
        // Relinking 2 to 3 drops 7 from the walk.
        new RecordPointer(store, 2).setNext(new RecordPointer(store, 3));
        assertEquals(List.of(5, 2, 3), walk(new RecordPointer(store, 5)));
        // A null link ends the chain at 3.
        new RecordPointer(store, 3).setNext(null);
        assertEquals(List.of(3), walk(new RecordPointer(store, 3)));
    }

    @Test
    void pointerWithoutStoreKeepsItsLinkInMemory() {
        RecordPointer first = new RecordPointer();
        // A null store acts like the no-argument pointer.
        RecordPointer second = new RecordPointer(null, 4);
        first.setNext(second);
        assertSame(second, first.next());
        assertNull(second.next());
    }
}
