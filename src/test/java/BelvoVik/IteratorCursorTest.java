/*
 * Checks a cursor that steps over an iterator and keeps its last element after the end, and a
 * static handler registry whose getFirst returns the earliest registered entry.
 */
package BelvoVik;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.junit.jupiter.api.Test;

/** A cursor over an iterator; the handler registry. */
class IteratorCursorTest {

    @Test
    void cursorStepsThroughAndKeepsTheLastElement() {
        IteratorCursor cursor = new IteratorCursor(List.of("a", "b").iterator());
        // Before the first advance there is no current element.
        assertNull(cursor.current());
        assertTrue(cursor.advance());
        assertEquals("a", cursor.current());
        assertTrue(cursor.advance());
        assertFalse(cursor.advance());
        // The failed advance at the end left the last element current.
        assertEquals("b", cursor.current());
    }

    @Test
    void registryGivesTheFirstEntryRegistered() throws Exception {
        // The registry is static; this expects nothing registered earlier in the same run.
        assertNull(HandlerRegistry.getFirst());
        RegistryEntry first = new RegistryEntry() { };
        HandlerRegistry.register(first);
        HandlerRegistry.register(new RegistryEntry() { });
        assertSame(first, HandlerRegistry.getFirst());
    }
}
