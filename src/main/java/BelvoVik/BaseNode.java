package BelvoVik;

/**
 * Base of the tree nodes; nodes can be cloned.
 */
public abstract class BaseNode implements Cloneable {
}
