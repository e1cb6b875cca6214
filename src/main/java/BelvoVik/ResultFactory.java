/*
 * Makes an EmptyResult that carries the given name.
 */
package BelvoVik;

class ResultFactory extends ResultSources {
    public static EmptyResult create(String name) {
        return new EmptyResult(name);
    }
}
