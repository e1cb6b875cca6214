/*
 * Gives a pointer that reads and writes records of two shorts and a reference. The record comes
 * either from one PointerRecord object or from a MemoryBlock position through a RecordCursor.
 * isRecordBacked decides which store each accessor uses. advance, retreat and skip move offset by
 * whole records of 6 and keep the cursor position equal to it. snapshot and restore copy the three
 * fields out and back in.
 */
package BelvoVik;

class MemoryPointer extends BlockPointer
{
  private PointerRecord backing;
  private boolean isRecordBacked;

  private RecordCursor cursorHandle = null;

  public MemoryPointer(PointerRecord record)
  {
    // The record form has no block and offset -1, so every field access goes to the backing
    // record.
    super(null, -1);

    this.backing = record;
    this.isRecordBacked = true;

    this.block = null;
  }

  public MemoryPointer(MemoryBlock block, int offset)
  {
    super(block, offset);

    // isRecordBacked stays false here, so accessors go through this cursor.
    cursorHandle = new RecordCursor(block, offset);
  }

  public RecordCursor recordAt(int index)
  {
    // Record n starts at offset + n*6, e.g. offset 12 and index 2 give 24. A new cursor is made on
    // each call.
    return new RecordCursor(block, offset + (index * 6));
  }

  public void setRecordAt(int index, RecordCursor value)
  {
    RecordCursor destination = new RecordCursor(block, offset + (index * 6));

    // Copies the field values into the slot; the reference object itself ends up shared by both.
    destination.setSecondShort(value.getSecondShort());
    destination.setFirstShort(value.getFirstShort());
    destination.setReference(value.getReference());
  }

  public short getFirstShort()
  {
    if (isRecordBacked)
      return this.backing.first;
    else
      return cursorHandle.getFirstShort();
  }

  public void setFirstShort(short value)
  {
    if (isRecordBacked)
      this.backing.first = value;
    else
      cursorHandle.setFirstShort(value);
  }

  public short getSecondShort()
  {
    if (isRecordBacked)
      return this.backing.second;
    else
      return cursorHandle.getSecondShort();
  }

  public short setSecondShort(short value)
  {
    if (isRecordBacked)
      this.backing.second = value;
    else
      cursorHandle.setSecondShort(value);

    return value;
  }
    public void advanceSecondShort(short amount)
  {
    // The short cast wraps on overflow, e.g. 32767 plus 1 gives -32768.
    setSecondShort((short) (getSecondShort() +    amount));
   }


  /**
   * The record form returns backing.copy(), while the block form builds a new PointerRecord from
   * the cursor.
   */
  public PointerRecord snapshot()
  {
    if (isRecordBacked)
      return this.backing.copy();
    else
      return new PointerRecord(cursorHandle);
  }

  public void restore(PointerRecord record)
  {
    if (isRecordBacked)
    {
      this.backing.second = record.second;
this.backing.first = record.first;
this.backing.reference = record.reference;
}
    else
    {
      this.cursorHandle.setSecondShort(record.second);
this.cursorHandle.setFirstShort(record.first);
this.cursorHandle.setReference(record.reference);
}
   }

  public BlockPointer getReference()
  {
    if (isRecordBacked)
      return this.backing.reference;
    else
      return this.cursorHandle.getReference();
  }

  public BlockPointer setReference(BlockPointer value)
  {
    if (isRecordBacked)
      this.backing.reference = value;
    else
      this.cursorHandle.setReference(value);

    return value;
  }

  public MemoryPointer advance()
  {
    this.offset += 6;

        // Creates the cursor when none exists, as for a pointer built from a record.
        if (cursorHandle == null)
      cursorHandle = new RecordCursor(block, offset);
    else
      cursorHandle.position = offset;

      return this;
  }

  public MemoryPointer retreat()
  {
    this.offset -= 6;

        cursorHandle = new RecordCursor(block, offset);

    if (cursorHandle == null)
      cursorHandle = new RecordCursor(block, offset);
    else
      cursorHandle.position = offset;

      return this;
  }

  @Override
  public void skip(int count)
  {
    // Moves count records and keeps the cursor position equal to offset.
    this.offset += (count * 6);
    if (cursorHandle != null)
      cursorHandle.position = offset;
  }

  public RecordCursor getCursor()
  {
    return cursorHandle;
  }

  public MemoryPointer copy()
  {
    // The copy gets its own cursor but shares the same backing record object, so in record form
    // writes through either pointer are seen by both.
    MemoryPointer copy = new MemoryPointer(this.block, this.offset);
    copy.backing = this.backing;
    copy.isRecordBacked = this.isRecordBacked;

    return copy;
  }

  public MemoryPointer cloneAt(int index)
  {
    MemoryPointer copy = new MemoryPointer(this.block, this.offset + (index * 6));
    copy.backing = this.backing;
    copy.isRecordBacked = this.isRecordBacked;

        return copy;
  }

  // Converts back to a plain pointer at the same position.
  public static BlockPointer toPointer(MemoryPointer value)
  {
    // The result keeps only block and offset; any record backing is dropped.
    return new BlockPointer(value.block, value.offset);
  }
}
