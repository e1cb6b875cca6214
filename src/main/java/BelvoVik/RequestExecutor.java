package BelvoVik;

/**
 * Another name of CrmExecutor.
 */
public interface RequestExecutor extends CrmExecutor {
}
