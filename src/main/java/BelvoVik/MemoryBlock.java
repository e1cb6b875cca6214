package BelvoVik;

/**
 * A block of memory: bytes, plus the pointers stored at byte positions.
 */
class MemoryBlock
{
  final byte[] bytes;
  final BlockPointer[] pointers;

  public MemoryBlock(int size)
  {
    bytes = new byte[size];
    pointers = new BlockPointer[size];
  }
}
