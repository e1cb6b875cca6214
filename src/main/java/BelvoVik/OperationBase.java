package BelvoVik;

/**
 * Another name of CrmOperation.
 */
public class OperationBase extends CrmOperation {
}
