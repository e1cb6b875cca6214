package BelvoVik;

/**
 * A position (offset in bytes) inside a MemoryBlock.
 */
class BlockPointer
{
  protected MemoryBlock block;
  protected int offset;

  public BlockPointer(MemoryBlock block, int offset)
  {
    this.block = block;
    this.offset = offset;
  }

  public void skip(int count)
  {
    this.offset += count;
  }
}
