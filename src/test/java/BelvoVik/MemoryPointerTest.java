/*
 * Tests a pointer over fixed-size records in a MemoryBlock, each holding two shorts and a
 * reference, moved with advance, retreat, skip and relative offsets, and a pointer backed by one
 * PointerRecord. Snapshots copy a record's values so that later writes can be undone with restore.
 */
package BelvoVik;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MemoryPointerTest {

    @Test
    void recordsWrittenThroughOnePointerReadThroughAnother() {
        MemoryBlock block = new MemoryBlock(60);
        BlockPointer target = new BlockPointer(block, 30);
        MemoryPointer writer = new MemoryPointer(block, 6);
        for (short i = 0; i < 4; i++) {
            // Record i gets first 1000*i-1 and second -i; only record 2 refers to target.
            writer.setFirstShort((short) (1000 * i - 1));
            writer.setSecondShort((short) -i);
            writer.setReference(i == 2 ? target : null);
            writer.advance();
        }
        MemoryPointer reader = new MemoryPointer(block, 6);
        // recordAt is relative to the pointer's position.
        assertEquals(1999, reader.recordAt(2).getFirstShort());
        assertSame(target, reader.recordAt(2).getReference());
        reader.advance();
        assertEquals(999, reader.getFirstShort());
        reader.skip(2);
        assertEquals(2999, reader.getFirstShort());
        assertEquals(-3, reader.getSecondShort());
        reader.retreat();
        assertSame(target, reader.getReference());

        PointerRecord saved = reader.snapshot();
        reader.setFirstShort((short) 7);
        reader.advanceSecondShort((short) 5);
        // Records lie 6 units apart, so record 2 sits at 6 + 2*6 = 18, and its second short, -2
        // plus 5, now reads 3.
        assertEquals(3, new MemoryPointer(block, 18).getSecondShort());
        assertEquals(1999, saved.first);
        reader.restore(saved);
        // After four advances the writer stands at 6 + 4*6 = 30, so -2 reaches record 2.
        assertEquals(1999, writer.cloneAt(-2).getFirstShort());
        assertEquals(-2, writer.cloneAt(-2).getSecondShort());

        // Copies the reader's record, restored record 2, into record 0 at offset 6.
        reader.setRecordAt(-2, reader.getCursor());
        assertEquals(1999, new MemoryPointer(block, 6).getFirstShort());
        assertEquals(18, MemoryPointer.toPointer(reader).offset);
    }

    @Test
    void recordBackedPointerWorksOnItsRecord() {
        PointerRecord record = new PointerRecord((short) 1, (short) 32767, null);
        MemoryPointer pointer = new MemoryPointer(record);
        PointerRecord saved = pointer.snapshot();
        // The short wraps: 32767 + 1 becomes -32768.
        pointer.advanceSecondShort((short) 1);
        // The copy works on the same record, so its write shows through the original pointer.
        pointer.copy().setFirstShort((short) 9);
        assertEquals(-32768, record.second);
        assertEquals(9, pointer.getFirstShort());
        assertEquals(32767, saved.second);
        pointer.restore(saved);
        assertEquals(1, record.first);
    }
}
