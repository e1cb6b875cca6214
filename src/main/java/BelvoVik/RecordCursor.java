/*
 * Reads and writes one record in place, the shorts in the block's bytes and the pointer in its
 * pointers array; position is public, so one cursor can be moved between records.
 */
package BelvoVik;

/**
 * The 6-byte record at position in a MemoryBlock: two little-endian shorts, then a pointer.
 */
class RecordCursor
{
  private MemoryBlock block;
  public int position;

  public RecordCursor(MemoryBlock block, int position)
  {
    this.block = block;
    this.position = position;
  }

  private short getShort(int at)
  {
    // The low byte is masked to 0..255 and the high byte shifted into bits 8-15: bytes 0x34, 0x12
    // give 0x1234, and a high byte 0xFF gives a negative short.
    return (short) ((block.bytes[at] & 0xFF) | (block.bytes[at + 1] << 8));
  }

  private void setShort(int at, short value)
  {
    // Low byte first, matching getShort.
    block.bytes[at] = (byte) value;
    block.bytes[at + 1] = (byte) (value >> 8);
  }

  public short getFirstShort()
  {
    return getShort(position);
  }

  public void setFirstShort(short value)
  {
    setShort(position, value);
  }

  public short getSecondShort()
  {
    return getShort(position + 2);
  }

  public void setSecondShort(short value)
  {
    setShort(position + 2, value);
  }

  public BlockPointer getReference()
  {
    // Indexed by the record's byte offset plus 4.
    return block.pointers[position + 4];
  }

  public void setReference(BlockPointer value)
  {
    block.pointers[position + 4] = value;
  }
}
