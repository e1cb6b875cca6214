package BelvoVik;

/**
 * Told by an XmlSourceWrapper what its engine reports: a code and a message.
 */
public interface ResultListener {
	void onNotify(int code, String message);
}
