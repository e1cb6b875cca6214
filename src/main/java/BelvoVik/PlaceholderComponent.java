/*
 * Declares no members of its own, so it behaves exactly as BaseComponent does.
 */
package BelvoVik;

class PlaceholderComponent extends BaseComponent {
	
}
