/*
 * A one-value enum; DEFAULT is its only mode.
 */
package BelvoVik;

enum ColumnListMode {
    DEFAULT
}
