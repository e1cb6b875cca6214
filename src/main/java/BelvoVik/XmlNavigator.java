package BelvoVik;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XPathHandler over a parsed document. Paths are absolute, a trailing '/' is ignored, and a
 * step without an index means its first node; javax.xml.xpath finds the nodes.
 */
public class XmlNavigator implements XPathHandler {
    private final Document document;
    private final XPath xpath = XPathFactory.newInstance().newXPath();
    private Node current;
    private String path = "/";

    public XmlNavigator(Document document) {
        this.document = document;
        this.current = document;
    }

    private Node find(String _xpath) {
        String expr = _xpath.length() > 1 && _xpath.endsWith("/") ? _xpath.substring(0, _xpath.length() - 1) : _xpath;
        try {
            return (Node) xpath.evaluate(expr, document, XPathConstants.NODE);
        } catch (XPathExpressionException e) {
            throw new IllegalArgumentException("Bad path " + _xpath, e);
        }
    }

    public boolean hasXPath(String _xpath) {
        return find(_xpath) != null;
    }

    public void setXPath(String _xpath) {
        current = find(_xpath);
        path = _xpath;
    }

    /** Moves to the path when it exists and tells whether it did. */
    public boolean moveTo(String _xpath) {
        if (!hasXPath(_xpath))
            return false;
        setXPath(_xpath);
        return true;
    }

    public String getPath() {
        return path;
    }

    public String currentPath() {
        return getPath();
    }

    public void setPath(String _xpath) {
        setXPath(_xpath);
    }

    /** null when the current node is no element or lacks the attribute. */
    public String getAttribute(String name) {
        return current instanceof Element && ((Element) current).hasAttribute(name) ? ((Element) current).getAttribute(name) : null;
    }

    public String getXText() {
        return current == null ? null : current.getTextContent();
    }
}
