package BelvoVik;

/** An error reading a result, with its numeric code. */
class DataException extends BaseException {
    DataException(int code, String message) {
        super(code, message);
    }
}
