package BelvoVik;

/**
 * A document that is read along absolute paths such as "/a/c[2]/". setXPath moves to a node that
 * hasXPath found; getAttribute and getXText read the node moved to last.
 */
public interface XPathHandler {
    void setXPath(String xpath);

    boolean hasXPath(String xpath);

    String getAttribute(String name);

    String getXText();
}
