/*
 * Covers four XML helpers. XPathHelper over an XmlNavigator must give the JDK XPath evaluator's
 * text for a set of paths and null for unmatched ones. XmlSourceWrapper takes XML from a string, a
 * byte range or a stream and reports each input kind to its listener. It also holds byte fields
 * readable as text, hex or Base64. PathNode builds a tree and selects nodes by a tokenized path,
 * and RelationshipDefinition reads both ends of an association at the navigator's position.
 */
package BelvoVik;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class XmlTest {

    static Document load(String name) throws Exception {
        try (InputStream in = XmlTest.class.getResourceAsStream("/" + name)) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
    }

    @Test
    void xpathHelperMatchesJdk() throws Exception {
        Document doc = load("xpath.xml");
        // The paths cover attribute steps, positional and value predicates, and parent steps that
        // go up and back down.
        for (String p : new String[] {"/a/d", "/a/d/@k", "/a/b[2]", "/a/b[@id='2']/c", "/a/b[c='x']/@id", "/a/b/../d",
                "/a/b[2]/c/../../d/@k", "/a/b/../b[2]/../d"}) {
            assertEquals(XPathFactory.newInstance().newXPath().evaluate(p, doc), XPathHelper.getXPathText(new XmlNavigator(doc), p), p);
            assertTrue(XPathHelper.hasXPath(new XmlNavigator(doc), p), p);
        }
        for (String p : new String[] {"/a/zz", "/a/b[@id='9']", "/a/b[3]"}) {
            // A missing element, an unmatched predicate or an index past the last match gives
            // null, where the JDK evaluator gives an empty string.
            assertNull(XPathHelper.getXPathText(new XmlNavigator(doc), p), p);
            assertFalse(XPathHelper.hasXPath(new XmlNavigator(doc), p), p);
        }
        // A null navigator is an error rather than a null result.
        assertThrows(OperationException.class, () -> XPathHelper.getXPathText(null, "/a"));
    }

    @Test
    void xmlSourceWrapperInputsBlocksAndListener() throws Exception {
        List<String> heard = new ArrayList<>();
        // The listener gets a code and a message; only the message is kept.
        XmlSourceWrapper w = new XmlSourceWrapper((code, message) -> heard.add(message));
        assertEquals(List.of(), heard);

        w.setString("<r><v n='1'>s</v></r>");
        assertEquals("s", w.getXPathValue("/r/v"));
        assertEquals("1", w.getXPathValue("/r/v/@n"));
        assertNull(w.getXPathValue("/r/x"));
        // Offset 2 and length 15 skip "xx" and cover exactly the 15-character document.
        w.setBytes("xx<r><v>b</v></r>".getBytes(), 2, 15);
        assertEquals("b", w.getXPathValue("/r/v"));
        w.setStream(new ByteArrayInputStream("<r><v>t</v></r>".getBytes()));
        assertEquals("t", w.getXPathValue("/r/v"));
        // A second query on stream input still succeeds.
        assertEquals("t", w.getXPathValue("/r/v"));
        // Each setter reports once, naming its input kind.
        assertEquals(List.of("string", "bytes", "stream"), heard);
        w.setString("<r>");
        // The malformed XML is accepted by the setter; the error comes at query time.
        assertThrows(RuntimeWrapperException.class, () -> w.getXPathValue("/r"));

        w.setFirst("a".getBytes(), "b".getBytes(), "c".getBytes());
        assertEquals("abc", new String(w.getFirstData()) + new String(w.getSecondData()) + new String(w.getThirdData()));
        w.setSecondText("hi");
        // The text is held as bytes, with hex and Base64 views of them.
        assertEquals("6869", w.getSecondHex());
        assertEquals("aGk=", new String(w.getSecondBase64()));
        // The hex and Base64 setters decode into the same field, replacing its bytes.
        w.setSecondHexText("414243");
        assertEquals("ABC", w.getSecondString());
        w.setSecondBase64Text("eHl6");
        assertEquals("xyz", w.getSecondString());

        w.resetSecond();
        w.setSecondPartText("q");
        w.setThirdPartString("p");
        w.setFourthPartText("r");
        assertEquals("qpr", new String(w.getSecondPart()) + new String(w.getThirdPart()) + new String(w.getFourthPart()));
        assertEquals("70", w.getThirdPartHex());
        assertEquals("cA==", new String(w.getThirdPartBase64()));
        w.setThirdPartHex("7a");
        assertEquals("z", w.getThirdPartString());
        // Invalid hex or Base64 text is refused with RuntimeWrapperException.
        assertThrows(RuntimeWrapperException.class, () -> w.setThirdPartHex("zz"));
        assertThrows(RuntimeWrapperException.class, () -> w.setThirdPartBase64Text("#"));
    }

    static PathNode child(PathNode parent, String name, String text) {
        PathNode c = new PathNode(parent, name, 0);
        c.setText(text);
        // Append order sets the positions that predicates count.
        parent.appendChild(c);
        return c;
    }

    static String select(PathNode root, String path) {
        // The path is split on "/", and its first token names the root itself.
        PathNode n = root.select(new StringTokenizer(path, "/"), true, false);
        return n == null ? null : n.getText();
    }

    @Test
    void pathNodeTreeAndSelect() {
        PathNode root = new PathNode(null, "root", 0);
        PathNode first = child(root, "item", "i1");
        child(root, "other", "o1");
        child(root, "item", "i2");
        child(root, "item", "i3");
        child(first, "sub", "s1");
        assertEquals("/root/item/sub", root.select(new StringTokenizer("root/item/sub", "/"), true, false).getPath());
        // "." stays on the node and ".." moves to its parent; "item" alone picks the first item.
        assertEquals("i1", select(root, "root/item/."));
        assertEquals("i1", select(root, "root/item/sub/.."));
        // "*[2]" counts all children, so the second is "other"; "item[2]" counts only items and
        // skips it.
        assertEquals("o1", select(root, "root/*[2]"));
        assertEquals("i2", select(root, "root/item[2]"));
        assertEquals("i3", select(root, "root/item[last()]"));
        assertEquals("i2", select(root, "root/item[last()-1]"));
        assertNull(select(root, "root/nothing"));
        assertNull(select(root, "root/item[9]"));
    }

    @Test
    void relationshipDefinitionReadsBothEnds() throws Exception {
        XmlNavigator nav = new XmlNavigator(load("edm.xml"));
        assertTrue(nav.moveTo("/Schema/Association"));
        RelationshipDefinition def = new RelationshipDefinition("Model", nav);
        // The constructor reads from the navigator's position and leaves it there.
        assertEquals("/Schema/Association", nav.getPath());

        // The role is matched ignoring case: "customer" finds "Customer".
        RelationshipEnd one = def.findEnd("customer");
        assertEquals("Customer", one.getRole());
        assertEquals("Model.Customer", one.getType());
        assertEquals(1, one.getMultiplicity());
        assertEquals(1, one.getCascadeDelete());
        RelationshipEnd many = def.findEnd("Orders");
        assertEquals("Model.Order", many.getType());
        assertEquals(2, many.getMultiplicity());
        assertEquals(0, many.getCascadeDelete());
        // An unknown role gives null.
        assertNull(def.findEnd("Nobody"));
    }
}
