/*
 * Evaluates a small XPath subset against an XPathHandler that holds a current node path.
 * parseXPath splits the text into steps with a name, a type (0 element, 1 attribute) and raw
 * predicate strings. matchXPath walks the steps, growing a slash-terminated path, asking the
 * handler whether each prefix exists and moving it there with setXPath. Predicate steps go through
 * resolvePredicate, which probes indexed siblings and may call getXPathText recursively, so the
 * handler is shared mutable state throughout.
 */
package BelvoVik;

import java.util.Vector;

public class XPathHelper {

    /**
     * Reads the attribute from the element the match stopped on when the last step is an
     * attribute, else that node's text; null for an empty path or a failed match.
     */
    public static String getXPathText(XPathHandler _xpathanlder, String _xpath) throws OperationException {
        if (_xpathanlder == null)
            throw new OperationException("XPathHelper", "XPath handler must be set");
        if (TextUtil.isEmpty(_xpath))
            return null;


        Vector v_xpath = parseXPath(_xpath);
        if (v_xpath == null)
            return null;

        if (matchXPath(_xpathanlder, v_xpath)) {
            XPathStep s = (XPathStep) v_xpath.get(v_xpath.size() - 1);
            // type 1 marks an attribute step
            if (s.type == 1) {
                return _xpathanlder.getAttribute(s.name);
            } else {
                return _xpathanlder.getXText();
            }
        }

        return null;
    }

    /**
     * Same walk as getXPathText without reading a value; it still moves the handler.
     */
    public static boolean hasXPath(XPathHandler _xpathanlder, String _xpath) throws OperationException {
        if (_xpathanlder == null)
            throw new OperationException("XPathHelper", "XPath handler must be set");

        if (TextUtil.isEmpty(_xpath))
            return false;

        return matchXPath(_xpathanlder, parseXPath(_xpath));
    }

    private static boolean matchXPath(XPathHandler _xpathanlder, Vector<XPathStep> _v_xpath) throws OperationException {

        if (_xpathanlder == null)
            throw new OperationException("XPathHelper", "XPath handler must be set");
        if (_v_xpath == null || _v_xpath.size() == 0)
            return false;

        Vector<String> v_nodename = new Vector<String>();
        StringBuilder sb = new StringBuilder();

        // The leading slash yields an empty first step, so "/a/b" checks "/", then "/a/", then
        // "/a/b/" in turn.
        for (int i = 0; i < _v_xpath.size(); i++) {
            XPathStep s = _v_xpath.get(i);

            // A final attribute step returns true without asking the handler whether that
            // attribute exists.
            if (s.type == 1) {
                if (i == _v_xpath.size() - 1) {
                    return true;
                } else {
                    throw new OperationException("XPathHelper", "@Attribute should at end of xpath");
                }
            }

            String node_name = s.name;

            // A "." step adds nothing, so the check below re-tests the current path.
            if (node_name.equals("."))
                ; //do nothing
            else if (node_name.equals(".."))//uplevel
            {
                // Drops the last recorded name and rebuilds the path. For "/a/b/../c" the path goes
                // "/a/b/", then "/a/", then "/a/c/".
                v_nodename.setSize(Math.max(0, v_nodename.size() - 1));
                sb = new StringBuilder();
                for (int j = 0; j < v_nodename.size(); j++) {//reconstruct
                    sb.append(v_nodename.get(j)).append("/");
                }
            }
            else {
                if (s.predicates != null && s.predicates.size() > 0) {
                    // resolvePredicate turns a step like b[@k='v'] into an indexed name such as
                    // "b[2]", or null when no sibling satisfies it, which fails the whole match.
                    node_name = resolvePredicate(_xpathanlder, sb.toString(), s);

                    if (TextUtil.isEmpty(node_name))//will not match xpath
                        return false;
                }

                v_nodename.add(node_name);
                sb.append(node_name).append("/");
            }

            // Each prefix must exist; the handler is moved onto it, so on failure it stays on the
            // longest prefix that did match.
            if (_xpathanlder.hasXPath(sb.toString()))//success
            {
                _xpathanlder.setXPath(sb.toString());
            }
            else//failed
            {
                return false;
            }

        } //for

        return true;
    }

    /**
     * Returns the step name indexed with the first sibling, counting from 1, that satisfies a
     * predicate, e.g. "b[2]"; null if none does or the node is absent. Predicates are tried in
     * order and the first one with a match decides, so later ones are consulted only when an
     * earlier one matches no sibling.
     */
    private static String resolvePredicate(XPathHandler _xpathanlder, String _head_xpath, XPathStep _xpathstep) throws OperationException {
        if (_xpathanlder == null)
            throw new OperationException("XPathHelper", "XPath handler must be set");
        // type 0 marks an element step
        if (_xpathstep == null || _xpathstep.type != 0)
            throw new OperationException("XPathHelper", "Node must be element type");
        if (_xpathstep.predicates == null || _xpathstep.predicates.size() <= 0)
            return _xpathstep.name;

        if (!_xpathanlder.hasXPath(_head_xpath + _xpathstep.name)) {
            return null;
        }


        /**
         * get the index of ds[@NAME=Resources]
         */
        for (int i = 0; i < _xpathstep.predicates.size(); i++) {
            String c = _xpathstep.predicates.get(i);
            boolean instr = false;
            if (c.startsWith("\""))
                instr = true;
            if (c.startsWith("'"))
                instr = true;

            // The split is the first '=' after an optional leading quoted literal; quotes
            // appearing later are not tracked. "@d='1'" splits into "@d" and "'1'", and "'a=b'=@x"
            // into "'a=b'" and "@x".
            char strchar = c.charAt(0);
            int equal_pos = instr ? 1 : 0;
            for (; equal_pos < c.length(); equal_pos++) {
                char cc = c.charAt(equal_pos);
                if (instr && cc == strchar) {
                    instr = false;
                } else {
                    if (!instr && cc == '=')
                        break;
                }
            }

            String left = c.substring(0, equal_pos), right = null;
            // Without '=' right stays null, and the predicate only asks for a non-empty left
            // value.
            if (equal_pos < c.length())
                right = c.substring(equal_pos + 1);

            // Identical sides such as "@d=@d" match trivially, so the bare name is returned
            // without an index.
            if (left.equals(right)) {
                return _xpathstep.name;
            }

            // The finally block puts the handler back on the head path after every predicate,
            // including when a match is returned, so matchXPath must set the full path itself.
            try {


                /**
                 * iterator through the node, eg: in '/a/b/c[@name=resources]/@d, we
                 * begin with c, find the c[1]
                 */
                for (int index = 1; ; index++) {
                    //begin with 1
                    String _one_comp_xpath = _xpathstep.name + "[" + index + "]";
                    // Candidates are probed as name[1], name[2] and so on; the loop ends only on a
                    // missing candidate, a match or an exception.
                    if (!_xpathanlder.hasXPath(_head_xpath + _one_comp_xpath)) {
                        break;//cannot find next one
                    }

                    /**
                     * set xpath
                     */
                    _xpathanlder.setXPath(_head_xpath + _one_comp_xpath);

                    // Left is a quoted literal with quotes stripped, an attribute of the
                    // candidate, its text for ".", or else a relative path read through
                    // getXPathText, e.g. head "/a/", name "b", left "c/@d" reads "/a/b[1]/c/@d".
                    String left_val = null;
                    if (left.startsWith("'") || left.startsWith("\"")) {
                        left_val = left.substring(1, left.length() - 1);
                    } else if (left.startsWith("@")) {
                        left_val = _xpathanlder
                                .getAttribute(left.substring(1));
                    } else if (left.equals(".")) {
                        left_val = _xpathanlder.getXText();
                    } else {
                        //predicate contains an xpath
                        left_val = getXPathText(_xpathanlder , _head_xpath + _one_comp_xpath + "/" + left);
                    }

                    /**
                     * right contains text or attribute, compare and return the node
                     */
                    if (right != null) {
                        /**
                         * we go back to this node
                         */
                        _xpathanlder.setXPath(_head_xpath + _one_comp_xpath);

                        // The nested lookup for left may have moved the handler, which is why it
                        // was reset before right is evaluated.
                        String right_val = null;
                        if (right.startsWith("'") || right.startsWith("\"")) {
                            right_val = right.substring(1, right.length() - 1);
                        } else if (right.startsWith("@")) {
                            right_val = _xpathanlder.getAttribute(right.substring(1));
                        } else if (right.equals(".")) {
                            right_val = _xpathanlder.getXText();
                        } else {
                            right_val = getXPathText(_xpathanlder , _head_xpath + _one_comp_xpath + "/" + right);
                        }

                        // An empty or null left value never matches, even against an empty right
                        // value.
                        if (!TextUtil.isEmpty(left_val) && left_val.equals(right_val))
                            return _one_comp_xpath;
                    } else {
                        if (!TextUtil.isEmpty(left_val)) {
                            return _one_comp_xpath;
                        }
                    }
                } //for

            } finally {
                //revert the original xpath
                _xpathanlder.setXPath(_head_xpath);

            }
        }//for

        return null;
    }

    private static Vector<XPathStep> parseXPath(String _xpath) throws OperationException {

        if (TextUtil.isEmpty(_xpath))
            return null;

        Vector<XPathStep> v_step = new Vector<XPathStep>();

        StringBuilder sb = new StringBuilder();
        XPathStep xpathcompont = new XPathStep();
        for (int i = 0; i < _xpath.length(); i++) {
            char ch = _xpath.charAt(i);
            switch (ch) {
                case '/':
                    xpathcompont.name = sb.toString();
                    v_step.add(xpathcompont);
                    xpathcompont = new XPathStep();
                    sb.setLength(0);
                    break;
                case '@':
                    // '@' only marks the step as an attribute and is not kept in the name.
                    xpathcompont.type = 1;
                    break;
                case '[':
                    char quote = '"';
                    StringBuilder predicate = new StringBuilder();
                    // The inner scan copies everything up to the first ']' outside quotes, quotes
                    // included, and the outer loop's increment then steps past that ']';
                    // "c[@d='1']" yields predicate "@d='1'".
                    i++;
                    boolean inQuote = false;
                    for (; i < _xpath.length() ; i++) {
                        char currc = _xpath.charAt(i);
                        if (inQuote) {
                            if (currc == quote) {
                                inQuote = false;
                            }
                        } else {
                            if (currc == ']') {
                                break;
                            }
                            if (currc == '\'' || currc == '"') {
                                inQuote = true;
                                quote = currc;
                            }
                        }
                        predicate.append(currc);
                    }
                    // a numeric predicate is kept as an index in the node name
                    if (TextUtil.isNumeric(predicate.toString())) {
                        // For "b[2]" the name becomes "b[2]", which the handler receives as part
                        // of the path.
                        sb.append('[').append(predicate.toString()).append(']');
                    } else {
                        if (xpathcompont.predicates == null) {
                            xpathcompont.predicates = new Vector<String>();
                        }
                        // Several predicates on one step are kept in source order.
                        xpathcompont.predicates.add(predicate.toString());
                    }
                    break;

                default:
                    sb.append(ch);
            }

        }

        if (sb.length() > 0) {
            xpathcompont.name = sb.toString();
            v_step.add(xpathcompont);
        }

        return v_step;
    }

    /**
     * Test handler that logs each call and answers as if every path exists, every attribute is "1"
     * and every text is "xText". Because hasXPath never says no, resolvePredicate's candidate loop
     * ends only on a match, so each sample predicate is built to match at index 1.
     */
    static class RecordingXPathHandler implements XPathHandler {
        public Vector<String> calls = new Vector<String>();

        public void setXPath(String _xpath) {
            calls.add("setXPath: " + _xpath);
        }

        public boolean hasXPath(String _xpath) {
            calls.add("hasXPath: " + _xpath);
            return true;
        }

        public String getAttribute(String _name) {
            calls.add("getAttr: " + _name);
            return "1";
        }

        public String getXText() {
            calls.add("getXText");
            return "xText";
        }
    }

    /**
     * Runs parsing and lookups on sample paths without checking results; the call log is cleared
     * after each lookup so it holds one lookup's calls at a time.
     */
    public static void runSelfTest(String[] args) throws Exception {
        parseXPath("/a/b/c");
        parseXPath("/a/b/c/@e");
        parseXPath("/a/b/c[@d='1']/@e");
        parseXPath("/a/b[c/@d='1']/c/@e ");
        parseXPath("/a/b[c/@d=@f]/c/@e");
        parseXPath("/a/b[c/@d=c/@f]/c/@e");
        parseXPath("/a/b[.='xText']/c/@e");
        parseXPath("/a/b/../c/@e");
        parseXPath("/a/b[c/.='xText']/c/@e");

        RecordingXPathHandler _testxpathhandler = new RecordingXPathHandler();
        getXPathText(_testxpathhandler, "/a/b/c/@e");
        _testxpathhandler.calls.setSize(0);

        getXPathText(_testxpathhandler, "/a/b/c[@d='1']/@e");
        _testxpathhandler.calls.setSize(0);

        getXPathText(_testxpathhandler, "/a/b[c/@d='1']/c/@e");
        _testxpathhandler.calls.setSize(0);

        getXPathText(_testxpathhandler, "/a/b[c/@d=@f]/c/@e");
        _testxpathhandler.calls.setSize(0);

        getXPathText(_testxpathhandler, "/a/b[c/@d=c/@f]/c/@e");
        _testxpathhandler.calls.setSize(0);

        getXPathText(_testxpathhandler, "/a/b[.='xText']/c/@e");
        _testxpathhandler.calls.setSize(0);

        getXPathText(_testxpathhandler, "/a/b/../c/@e");
        _testxpathhandler.calls.setSize(0);

        // Here left "c" is a nested path, read as the text "xText" of the candidate's child.
        getXPathText(_testxpathhandler, "/a/b[c='xText']/c/@e");
        _testxpathhandler.calls.setSize(0);

    }

}
