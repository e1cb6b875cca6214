package BelvoVik;

class HuffmanTable {

   // Maximum allowed code length
   public byte maxCodeLength = 15;

   // Size of a table needed to allow enough room to build the tree
   private static final int extraLength = 100;

   // The symbol frequencies
   public short[] frequencies;

   // The codes
   public short[] codes;

   // The code lengths
   public byte[] lengths;

   private BitWriter bitWriter = null;

   private static byte[] bitReverseTable = null;

   static {
      // bit reverse table
      bitReverseTable = new byte[16];
      bitReverseTable[0] = (byte) 0x0;
      bitReverseTable[1] = (byte) 0x8;
      bitReverseTable[2] = (byte) 0x4;
      bitReverseTable[3] = (byte) 0xc;

      for (int i = 0; i < 4; i++) {
         // fill bitReverse_table
         bitReverseTable[4 + i] = (byte) ((byte) (bitReverseTable[i] + 0x2) & 0x0f);
         bitReverseTable[8 + i] = (byte) ((byte) (bitReverseTable[i] + 0x1) & 0x0f);
         bitReverseTable[0xc + i] = (byte) ((byte) (bitReverseTable[i] + 0x3) & 0x0f);
      }
   }

   // Basic methods

   // reverse the values of bits in WORD
   public static short reverseBits(int codeWord) throws RuntimeException {
      return (short) ((bitReverseTable[codeWord & 0x0f]) << 12
            | (bitReverseTable[(codeWord >> 4) & 0x0f]) << 8
            | (bitReverseTable[(codeWord >> 8) & 0x0f]) << 4 | (bitReverseTable[codeWord >> 12]) & 0x0f);
   }

   public HuffmanTable(int size, int length) {
      // Set the max length
      maxCodeLength = (byte) length;

      // Set the size of the various arrays
      frequencies = new short[size];
      codes = new short[size];
      lengths = new byte[size];

      // Initialize everything
      for (int i = 0; i < size; i++) {
         frequencies[i] = 0;
         codes[i] = 0;
         lengths[i] = 0;
      }
   }

   // Compute the Huffman code lengths and codes
   // This is where we do the build tree, and set the codes
   public void computeCodes() throws ExceptionUtil {
      try {
         // Build Tree
         buildTree(frequencies).assignDepths(lengths, 0);

         // Compute a value for each code length
         short[] lengthCount = countLengths(lengths);

         // Assign codes
         assignCodes(lengths, lengthCount);
      } catch (ExceptionUtil ce) {
         if (ce.getCode() != 132) {
            throw ce;
         }
         fixSingleCode();
      }
   }

   // encoding methods

   // Set bitWriter
   public void setBitWriter(BitWriter writer) {
      bitWriter = writer;
   }

   // Encode a Symbol
   public void writeSymbol(int symbol) {
      bitWriter.write(codes[symbol], lengths[symbol]);
   }

   // Actual size used
   public int getUsedLength() {
      int i;
      for (i = lengths.length - 1; lengths[i] == 0 && i > 0; i--)
         ;

      return i + 1;
   }

   // Routine to build the tree
   private HuffmanNode buildTree(short[] frequency) throws ExceptionUtil {
      // Create the min heap
      MinHeap minHeap = new MinHeap(frequency, frequency.length);

      // Start pulling values off into nodes
      while (minHeap.nodeCount > 1) {
         // Extract min tree
         HuffmanNode leftNode = minHeap.extractMin();
         HuffmanNode rightNode = minHeap.extractMin();

         // Create new node from both of them
         HuffmanNode newNode = new HuffmanNode(leftNode, rightNode);

         // Reinsert new node
         minHeap.insert(newNode);
      }

      return minHeap.extractMin();
   }

   // Limit the code lengths
   private void limitLengths(byte[] lengths, short[] lengthCount, int extra) throws ExceptionUtil {
      // Codes longer than the maximum length were clamped to it; the surplus
      // is absorbed by moving counts from shorter levels one level down,
      // repeating until no surplus is left

      int lengthExtra = maxCodeLength;
      while (true) {
         lengthExtra--;

         // Find the next level below the current one that has codes
         if (lengthCount[lengthExtra] == 0)
            continue;

         do {
            // Take one count, and move it down so it makes exactly one less
            lengthCount[lengthExtra]--;
            lengthCount[lengthExtra + 1]++;

            // Adjust nExtra
            extra -= 1 << (maxCodeLength - lengthExtra);

            // Increase Index
            lengthExtra++;
         } while (extra > 0 && lengthExtra < maxCodeLength);

         // Success?
         if (extra <= 0) {
            if (extra < 0) {
               // We added one too many, so nExtra became negative and one
               // count is over the min length
               lengthCount[maxCodeLength] += (short) (extra / 2);
               lengthCount[maxCodeLength - 1] -= (short) (extra / 2);
            }

            // At this point we are done fixing the codes

            // Now we need to remap the lengths to the frequency values by
            // rebuilding a min heap from the frequencies
            try {
               // Create min heap
               MinHeap minHeap = new MinHeap(frequencies, frequencies.length);

               // Scan through lengths and remap accordingly that the smallest
               // frequencies first, as they will be the longer codes
               for (int nLength = maxCodeLength; nLength >= 1; nLength--) {
                  for (int nNode = 0; nNode < lengthCount[nLength]; nNode++) {
                     // Get the lowest element
                     HuffmanNode node = minHeap.extractMin();

                     // Remap the length
                     lengths[node.symbol] = (byte) nLength;
                  }
               }
            } catch (ExceptionUtil ce) {
               if (ce.getCode() == 132) {
                  throw new ExceptionUtil(199,
                        "Unexpected trivial heap.");
               } else {
                  throw ce;
               }
            }
            return;
         }
      }
   }

   // Compute Extra values
   private int computeOverflow(byte[] extraCount) throws ExceptionUtil {
      // Each overflow level halves into the level above it

      int nExtra = 0;
      int nTotal = 0;

      for (int n = maxCodeLength + extraLength - 1; n >= maxCodeLength + 1; n--) {
         if (nTotal % 2 != 0)
            throw new ExceptionUtil(199, "Uneven overflow.");
         nTotal /= 2;

         nExtra += extraCount[n] + nTotal;
         nTotal += extraCount[n];
      }

      return nExtra;
   }

   // Tally the length table count
   private short[] countLengths(byte[] lengths) throws ExceptionUtil {
      // We need a place ot overflow the bad lengths
      byte[] extraCount = new byte[maxCodeLength + extraLength];
      for (int i = 0; i < maxCodeLength + extraLength; i++)
         extraCount[i] = 0;
      boolean needToFix = false;

      // We will tally the lengths in a length table
      short[] lengthCount = new short[maxCodeLength + 1];
      for (int i = 0; i <= maxCodeLength; i++)
         lengthCount[i] = 0;

      // Scan each length
      for (int i = 0; i < lengths.length; i++) {
         // If its outside of our range, increment the EXTRA counts
         if (lengths[i] > maxCodeLength) {
            extraCount[lengths[i]]++;

            // Set it to max length
            lengths[i] = maxCodeLength;

            // We will need to fix it
            needToFix = true;
         }

         // Increment this length code count
         lengthCount[lengths[i]]++;
      }

      // If we have an extra, then we need to readjust the codes
      if (needToFix) {
         limitLengths(lengths, lengthCount, computeOverflow(extraCount));
      }

      return lengthCount;
   }

   // Assign Codes based on lengths and length counts
   private void assignCodes(byte[] lengths, short[] lengthCount) throws ExceptionUtil {
      // First we will set the codes for the lengths
      lengthCount[0] = 0;
      int nUnit = 0;
      int[] lengthCode = new int[maxCodeLength + 1];

      // Generate Starting Code for each length
      for (int nLength = 1; nLength <= maxCodeLength; nLength++) {
         lengthCode[nLength] = nUnit;
         nUnit += (lengthCount[nLength] << (16 - nLength));
      }

      // Make sure the codes exactly fill the 16-bit code space

      if (nUnit != (1 << 16))
         throw new ExceptionUtil(199, "Codes do not add up");

      // Set code by scanning each length, getting starting code, and
      // incrementing

      for (int index = 0; index < lengths.length; index++) {
         if (lengths[index] != 0) {
            codes[index] = reverseBits(lengthCode[lengths[index]]);
            lengthCode[lengths[index]] += (1 << (16 - lengths[index]));
         }
      }
   }

   // Handle a only one symbol in tree
   private void fixSingleCode() {
      int symbol = 0;
      for (symbol = 0; symbol < frequencies.length; symbol++) {
         if (frequencies[symbol] != 0)
            break;
      }

      if (symbol != frequencies.length) {
         lengths[symbol] = 1;
      }
   }

}
