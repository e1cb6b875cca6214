package BelvoVik;

import java.util.Comparator;
import java.util.PriorityQueue;

/**
 * Leaves for the symbols with a non-zero frequency, lowest weight first. Fewer than two such
 * symbols make a trivial heap (code 132).
 */
class MinHeap {
   public int nodeCount;
   private final PriorityQueue<HuffmanNode> queue =
         new PriorityQueue<HuffmanNode>(Comparator.comparingInt((HuffmanNode n) -> n.weight));

   MinHeap(short[] frequencies, int size) throws ExceptionUtil {
      for (int i = 0; i < size; i++) {
         if (frequencies[i] != 0)
            insert(new HuffmanNode(i, frequencies[i]));
      }
      if (nodeCount < 2)
         throw new ExceptionUtil(132, "Trivial heap.");
   }

   public HuffmanNode extractMin() {
      nodeCount--;
      return queue.poll();
   }

   public void insert(HuffmanNode node) {
      queue.add(node);
      nodeCount++;
   }
}
