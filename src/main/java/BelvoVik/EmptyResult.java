package BelvoVik;

/** A result without rows, optionally named. */
class EmptyResult implements QueryResult {
    public final String name;

    EmptyResult() {
        this(null);
    }

    EmptyResult(String name) {
        this.name = name;
    }
}
