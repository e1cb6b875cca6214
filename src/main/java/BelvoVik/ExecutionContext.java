package BelvoVik;

/**
 * Another name of CrmExecutor.
 */
public interface ExecutionContext extends CrmExecutor {
}
