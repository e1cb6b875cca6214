package BelvoVik;

/**
 * The context together with its executor.
 */
public interface OperationContext extends CrmContext, CrmExecutor {
	/** Runs the upsert operation for an upload in a child context; its rows go to the uploader. */
	void execute(CrmUpsertExecutor operation, PropertyBag settings, DocumentUploader listener) throws OperationException;
}
