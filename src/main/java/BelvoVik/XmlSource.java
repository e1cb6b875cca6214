package BelvoVik;

/**
 * What a ProcessingEngine reports to the source it works for.
 */
public interface XmlSource {
	void notifyListener(int code, String message);
}
