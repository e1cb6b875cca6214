package BelvoVik;

/**
 * Another name of CrmOperation, under which the data operations extend it.
 */
public class AbstractDataOperation extends CrmOperation {
}
