/*
 * Carries only a table name, set once at construction.
 */
package BelvoVik;

class TableReference {
    public final String name;

    TableReference(String name) {
        this.name = name;
    }
}
