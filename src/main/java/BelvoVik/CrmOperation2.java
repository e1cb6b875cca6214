/*
 * Joins BaseOperation and OperationSupport into one interface, adding no members.
 */
package BelvoVik;

public interface CrmOperation2 extends BaseOperation, OperationSupport {
}
