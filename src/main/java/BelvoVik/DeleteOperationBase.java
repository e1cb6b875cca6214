/*
 * Declares no members; it is an OperationBase under its own type name.
 */
package BelvoVik;

public class DeleteOperationBase
   extends OperationBase
{
}
