/*
 * Holds two shorts and a BlockPointer, given directly or taken from a RecordCursor.
 */
package BelvoVik;

/**
 * One record held apart from any block.
 */
class PointerRecord
{
  public short first;
  public short second;
  public BlockPointer reference;

  public PointerRecord(short first, short second, BlockPointer reference)
  {
    this.first = first;
    this.second = second;
    this.reference = reference;
  }

  public PointerRecord(RecordCursor cursor)
  {
    this(cursor.getFirstShort(), cursor.getSecondShort(), cursor.getReference());
  }

  public PointerRecord copy()
  {
    // Only the record is new: both copies refer to the same BlockPointer.
    return new PointerRecord(first, second, reference);
  }
}
