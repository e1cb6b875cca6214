/*
 * Declares a request type that inherits all behavior from RequestBase, unchanged.
 */
package BelvoVik;

public class SimpleRequest
   extends RequestBase
{
}
