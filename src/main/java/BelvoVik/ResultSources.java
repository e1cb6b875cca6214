package BelvoVik;

class ResultSources {
    public static ResultSource2 empty() {
        return new EmptyResult();
    }
}
