/*
 * Holds the message for a result that is not XML.
 */
package BelvoVik;

class ErrorMessages {
    public static final String INVALID_SOURCE = "The result is not an XML result source.";
}
