package BelvoVik;

/**
 * Names shared by the requests that write their own SOAP envelope.
 */
public class CrmConstants {
	/** The input that holds the SOAP header (with the sign-in token) of such a request. */
	public static final String HEADER_INPUT = "soapheader";

	/** The path of a SOAP fault in an answer, in lower case. */
	public static final String FAILURE_PATH = "/envelope/body/fault";
}
