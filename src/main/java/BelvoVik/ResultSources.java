/*
 * Gives an unnamed EmptyResult as the QueryResult of a query with no result.
 */
package BelvoVik;

class ResultSources {
    public static QueryResult empty() {
        return new EmptyResult();
    }
}
