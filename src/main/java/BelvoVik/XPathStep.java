package BelvoVik;

import java.util.Vector;

/**
 * One step of a parsed path: its name, type 0 for an element or 1 for an attribute, and the
 * predicates written in brackets after it.
 */
class XPathStep {
    String name = "";
    int type = 0;
    Vector<String> predicates;
}
