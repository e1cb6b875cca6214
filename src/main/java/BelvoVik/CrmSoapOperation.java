package BelvoVik;

import org.w3c.dom.Element;

/**
 * A request that writes its own SOAP envelope (CRM 4.0 web services). prepare takes the service
 * URL and puts the header with the sign-in token under the input CrmConstants.HEADER_INPUT; the
 * answer is walked element by element, each handed to parseOutput with its path (elementPath,
 * local names from the root), name and text. A faultstring in the answer ends it in an error.
 */
public abstract class CrmSoapOperation extends RequestBase {
	/** The inputs every such request takes, for its describe text. */
	protected static final String commonInputs = "<input name='serviceurl' desc='The URL of the CRM service.' />"
		+ "<input name='crmticket' desc='The sign-in ticket.' /><input name='organization' desc='The organization name.' />";
	protected String serviceUrl, actionNamespace, elementName = "", parseError;
	protected StringBuilder elementPath = new StringBuilder(), elementText = new StringBuilder();

	public abstract void execute(CrmContext context) throws OperationException;

	protected void send(PropertyBag settings) throws OperationException {
		execute(context);
	}

	protected void prepare(CrmContext context) {
		serviceUrl = context.get("serviceurl");
		actionNamespace = "http://schemas.microsoft.com/crm/2007/WebServices";
		context.getSettings().set(CrmConstants.HEADER_INPUT, header(context.getSettings()));
	}

	protected static String soapAction(String namespace, String action) {
		return namespace + "/" + action;
	}

	/** The envelope's start up to and with its header. */
	protected String envelopeStart(String header) {
		return "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header>" + header + "</soap:Header>";
	}

	/** Posts the envelope to url with the SOAP action; proxy is null, as this client connects directly. */
	protected String postRequest(String url, Object proxy, String action, String envelope) throws OperationException {
		return exchange(context.getSettings(), url, action, envelope);
	}

	protected void parseResponse(String answer) throws OperationException {
		parseError = null;
		walk(parse(answer).getDocumentElement());
		if (!StringUtils.isNullOrEmpty(parseError))
			throw ExceptionFactory.create("CrmServerError", parseError);
	}

	private void walk(Element element) {
		int mark = elementPath.length();
		elementPath.append('/').append(element.getLocalName());
		elementName = element.getLocalName();
		elementText = new StringBuilder(element.getTextContent());
		parseOutput(serviceUrl, element.getNamespaceURI(), "", false);
		for (Element child : children(element))
			walk(child);
		elementPath.setLength(mark);
	}

	/** Takes the element at elementPath; a faultstring becomes the parse error. */
	public void parseOutput(String wsdlurl, String uri, String headers, boolean isGet) {
		if (elementName.equals("faultstring"))
			parseError = elementText.toString();
	}
}
