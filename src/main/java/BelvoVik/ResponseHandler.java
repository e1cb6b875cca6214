package BelvoVik;

/**
 * Writes what an operation gives back: a description of its fields, its records, its response
 * and its faults.
 */
public interface ResponseHandler {
    void writeDescription(ResponseContext context) throws OperationException;

    void writeEntity(ResponseContext context, ResultRow response) throws OperationException;

    void writeResponse(ResponseContext context) throws OperationException;

    void writeFault(ResponseContext context, OperationException ex) throws OperationException;
}
