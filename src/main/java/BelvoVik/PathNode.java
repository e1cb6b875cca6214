/*
 * Tree node stored in a doubly linked child list, with XPath-like lookup. appendChild links nodes
 * under a parent, and select consumes one tokenizer token per level. It resolves ".", "..", a name
 * with "*" as wildcard, and the predicates [n] and [last()-k], then recurses into the match.
 * getPath rebuilds the path from the root, naming unnamed nodes by the position that select
 * stored.
 */
package BelvoVik;

import java.util.StringTokenizer;
import java.util.Vector;

// Tree node that can be selected with simple XPath-like paths
public class PathNode extends BaseNode {

    private PathNode parent;
    private PathNode prev;
    private PathNode next;
    private PathNode firstChild;
    private PathNode lastChild;
    /**
     * Text content of the node; setText reuses this buffer and does not replace it.
     */
    StringBuffer text = new StringBuffer();
    int index;
	int depth;
    private int childCount = 0;
    private String name = "";
    /**
     * Set by select to the predicate number it resolved, and used as the label for unnamed nodes.
     */
    private int position = 0;

    public PathNode() {

    }

    public PathNode(PathNode parent, int index) {
        this(parent, "", index);
     }

    public PathNode(PathNode parent, String name, int index) {
        this.name = name;
        this.parent = parent;
        this.index = index;
    }
    
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * For an unnamed node selected with [2], this returns "[2]".
     */
    private String displayName() {
        if (this.name.length() > 0) {
            return this.name;
        }

        return "[" + this.position + "]";
    }

    /**
     * For example, a root named "a" with a child "b" gives "/a/b"; the root itself gives "/a".
     */
    public String getPath() {
        String path = "";
        if (parent != null) {
            path = parent.getPath();
        }

        return path + "/" + displayName();
    }
    
    public PathNode getParent() {
        return parent;
    }
    
    /**
     * Returns detached copies that carry only the name, index and text; they have no parent or
     * children, so changes to them do not affect this tree.
     */
    public Vector getChildren() {
        Vector children = new Vector(childCount);

        PathNode node = firstChild;

        while (node != null) {
            PathNode newNode = new PathNode(null, node.name, node.index);
            newNode.setText(node.getText());
            children.add(newNode);
            
            node = node.next;
        }

        return children;
    }
    
    /**
     * Consumes one token per level. When isRoot is set, the token is matched against this node
     * itself. When zeroBased is set, numeric predicates are zero-based.
     */
    public PathNode select(java.util.StringTokenizer st, boolean isRoot, boolean zeroBased) {
        PathNode node = null;
        String part = st.nextToken();

        if (part.equals(".")) {
            node = this;
        } else if (part.equals("..")) {
            node = parent;
        } else {
            int count = 0, offset = 0;
            String predicate = "";

            int index;
            // For example, "item[2]" splits into part "item" and predicate "2".
            if ((index = part.indexOf("[")) > -1) {
                predicate = part.substring(index+1, part.indexOf("]", index)).trim();
                part = part.substring(0, index).trim();
            }

            // Predicates are honored only when children exist; a childless non-root node falls
            // through to the name search and returns null.
            if (predicate.length() > 0 && firstChild != null) {
                if (!isDigits(predicate)) {
                    // Any non-numeric predicate other than the last() forms fails the whole
                    // selection.
                    if (!predicate.startsWith("last()")) {
                        return null;
                    }
                    int negative = 0;

                    if ((index = predicate.indexOf("-")) > -1) {
                        String substring = predicate.substring(index+1).trim();
                        if (!isDigits(substring)) {
                             return null;
                        }
                        negative = parseIndex(substring);
                    }
                    node = lastChild;
                    // For example, with three children and "last()-1", pos is 3 - 1 = 2.
                    int pos = node.parent.childCount - negative;

                    // Walks backward from the last child, skipping "negative" matching children.
                    // For "last()-1" with children a, b and c all matching "*", c is skipped and b
                    // is returned.
                    while (node != null) {
                    	
                        if (node.matches(part)) {
                        	
							if (negative == 0) {
								break;
							}
							
                            negative--;
                        }
                        
                        node = node.prev;
                    }
                    if (node != null) {
                        node.position = pos;
                    }
                } else {
                    int nth = parseIndex(predicate);

                    if (zeroBased) {
                         nth++;
                    }

                    // The range is checked against the total number of children, not just the
                    // matching ones, so a number that passes can still find no match and give
                    // null.
                    if (nth < 1 || nth > childCount) {
                         return null;
                    }

                    // Counts only the children whose names match. For "x[2]" with children x, y
                    // and x, the third child is returned.
                    if (!isRoot) {
                        node = firstChild;
                        while (node != null) {
                            if (node.matches(part)) {
                                nth--;
                            }

                            if (nth == 0) {
                                break;
                            }

                            node = node.next;
                        }
                        if (node != null) {
                            // The stored position is the predicate exactly as written, so a
                            // zero-based "[0]" is shown as "[0]".
                            node.position = parseIndex(predicate);
                        }
                    } else if (nth != 1) {
                        return null;
                   }
                }
            } else if (!isRoot) {
                // first child whose name matches
                node = firstChild;
                while (node != null) {
                    if (node.matches(part)) {
                        break;
                    }
                    
                    node = node.next;
                }
            }
        }

        // When isRoot is set, the root matches the first token against itself, and this result
        // replaces any node found above.
        if (isRoot && matches(part)) {
            node = this;
        }

        // The remaining tokens are resolved from the match with isRoot off; a null match stops the
        // descent and returns null.
        if (st.hasMoreTokens() && (node != null)) {
            node = node.select(st, false, zeroBased);
        }

        return node;
   }
    
    /**
     * An empty name or "*" matches any node; otherwise names are compared ignoring case.
     */
    public boolean matches(String str) {
        return (str.length() == 0) || str.equals("*") || this.name.equalsIgnoreCase(str);
    }

    /// Checks whether every character of the string is a digit
    private static boolean isDigits(String str) {
        // An empty string returns true, so a predicate such as "last()-" gets an offset of 0 from
        // parseIndex.
        for (int i=0;i<str.length();i++) {
        	if (!Character.isDigit(str.charAt(i))) {
        		return false;
        	}
        }
        
        return true;
    }

    /// Parses a run of decimal digits into an int
    private static int parseIndex(String s) {
        // Expects digits only, as checked by isDigits; there is no sign handling.
        int ret = 0;
        for(int i=0;i<s.length();i++) {
             ret *= 10;
             ret += s.charAt(i) - '0';
        }
        return ret;
    }
    
    /**
     * New children are always added after the current last child, so document order is kept.
     */
    public void appendChild(PathNode newNode) {
        newNode.parent = this;
        insertAfter(lastChild, newNode);
    }

    private void insertAfter(PathNode current, PathNode node) {
        childCount++;

        // When the list is empty or there is no anchor node, the node is linked at the head
        // instead.
        if (firstChild == null || lastChild == null || current == null) {
            linkFirst(node);
            return;
        }

        PathNode next = current.next;
        current.next = node;
        node.prev = current;
        node.next = next;

        // The tail is updated only when the node is inserted after the current last child.
        if (next == null) {
            lastChild = node;
        }
    }

    private void linkFirst(PathNode node) {
        if (firstChild == null) {
            lastChild = node;
            firstChild = node;
            node.next = null;
            node.prev = null;
        } else {
            node.next = firstChild;
            firstChild.prev = node;
            firstChild = node;
        }
    }
    
    public String getText() {
        return text.toString();
    }
    
    public void setText(String text) {
        this.text.setLength(0);
    	this.text.append(text);
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
    	return super.clone();
    }
    
}
