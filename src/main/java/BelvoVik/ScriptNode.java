package BelvoVik;

/**
 * A parsed element of a script, from which a script statement is built.
 */
public class ScriptNode {
}
