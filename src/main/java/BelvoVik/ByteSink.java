package BelvoVik;

/**
 * Only the slice from pos to pos+count belongs to a write call.
 */
public interface ByteSink {
	
	/**
	 * Writes count bytes from buffer, starting at pos
	 */
	void write( byte[] buffer, int pos, int count) ;

}
