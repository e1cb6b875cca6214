package BelvoVik;

/**
 * Base of the components.
 */
public class BaseComponent {
}
