/*
 * Passes a numeric type, a message and an optional cause on to BaseException.
 */
package BelvoVik;

class ExpectException extends BaseException {

    ExpectException(int type, String message) {
        super(type, message);
    }

    ExpectException(Throwable cause, int type, String message) {
        super(cause, type, message);
    }

}
