package BelvoVik;

/**
 * Receives each result row that a request hands back.
 */
public interface RequestSink
{
  void collect(PropertyBag row) throws OperationException;
}
