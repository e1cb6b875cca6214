/*
 * A ColumnContext under another name, adding nothing of its own.
 */
package BelvoVik;

class SubContext extends ColumnContext {
}
