package BelvoVik;

/**
 * A leaf (one symbol and its frequency) or the join of two subtrees.
 */
class HuffmanNode {
   public int symbol = -1;
   public int weight;
   private HuffmanNode left;
   private HuffmanNode right;

   HuffmanNode(int symbol, int weight) {
      this.symbol = symbol;
      this.weight = weight;
   }

   HuffmanNode(HuffmanNode left, HuffmanNode right) {
      this.left = left;
      this.right = right;
      this.weight = left.weight + right.weight;
   }

   // Store the depth of every leaf below this node as its symbol's length
   public void assignDepths(byte[] lengths, int depth) {
      if (left == null) {
         lengths[symbol] = (byte) depth;
      } else {
         left.assignDepths(lengths, depth + 1);
         right.assignDepths(lengths, depth + 1);
      }
   }
}
