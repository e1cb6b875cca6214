package BelvoVik;

/**
 * The context together with its executor.
 */
public interface OperationContext extends CrmContext, CrmExecutor {
}
