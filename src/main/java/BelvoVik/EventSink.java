/*
 * Declares the callbacks through which a producer reports status codes, field and positional
 * errors, warnings, parsed records with binds, character ranges and binary blobs, plus a flush
 * call; it defines no behaviour.
 */
package BelvoVik;

public interface EventSink {
    public void reportCode(int i, String exc) ;
    public void reportFieldError(String r,int column, String exc);
    public void reportWarning(int r,String message);
    public void reportError(int r, String message);
    public void reportRecord(String r,String startBrace,
                             String props,String params, int rowNum, int colNum, int version,
                             String statement, int[] binds);
    public void reportRange(String r,int startPoint,int endPoint, String msg);
    public void reportBlob(int r,byte[] data, int type, int startOfs, String field, String parentColumn, int rowNum);
    public void flush();
}
