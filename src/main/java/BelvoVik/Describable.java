package BelvoVik;

/**
 * Gives the rsb:info description of a function or formatter.
 */
public interface Describable {
    String describe();
}
