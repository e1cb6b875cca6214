package BelvoVik;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A request to the CRM server. It runs in a child context whose input holds its settings, posts a
 * SOAP envelope to "serviceurl" with the sign-in token in the header the "crmsdk" shape asks
 * for, and hands each result row back through collect.
 */
public class RequestBase implements RequestSink {
	static final String EXPIRED = "The security context token is expired or is not valid";
	private static final HttpClient client = HttpClient.newHttpClient();
	protected CrmRuntime context;

	public void run(CrmRuntime context) throws OperationException {
		this.context = context;
		send(context.getSettings());
	}

	/**
	 * Builds the request from the settings, posts it and gives back the rows of the answer. Here:
	 * posts the SOAP body in "requestbody" and gives back one row with the text of each element
	 * under the answer's first element.
	 */
	protected void send(PropertyBag settings) throws OperationException {
		Element answer = children(find(parse(post(settings, settings.get("requestbody"))), "Body")).get(0);
		ResultRowContext row = row();
		for (Element value : children(answer))
			row.set(value.getLocalName(), value.getTextContent());
		collect(row);
	}

	/** Hands one result row back to whoever ran the request. */
	public void collect(PropertyBag row) throws OperationException {
		context.push(row);
	}

	/** A new row with the names and values given in pairs. */
	protected static ResultRowContext row(String... pairs) {
		ResultRowContext row = new ResultRowContext(new ResultRow());
		for (int i = 0; i < pairs.length; i += 2)
			row.set(pairs[i], pairs[i + 1]);
		return row;
	}

	/**
	 * Posts the body in an envelope and gives back the answer's text. A fault becomes an
	 * OperationException with the server's message, whose code is EXPIRED for a refused token (the
	 * text the operations' retry compares); a fault on the token also spoils the expiry of
	 * the cached token when it is the one sent, so that the next login signs in again.
	 */
	protected String post(PropertyBag settings, String body) throws OperationException {
		String envelope = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Header>" + header(settings) + "</s:Header><s:Body>"
			+ body + "</s:Body></s:Envelope>";
		return exchange(settings, settings.get("serviceurl"), null, envelope);
	}

	/** The SOAP header with the sign-in token, in the shape "crmsdk" names. */
	static String header(PropertyBag settings) {
		return "CRM 4.0".equals(settings.get("crmsdk"))
			? "<CrmAuthenticationToken><AuthenticationType>0</AuthenticationType><CrmTicket>" + StringUtils.escapeXml(settings.get("crmticket"))
				+ "</CrmTicket><OrganizationName>" + StringUtils.escapeXml(settings.get("organization")) + "</OrganizationName></CrmAuthenticationToken>"
			: "<Security><BinarySecurityToken>" + StringUtils.escapeXml(settings.get("securitydata")) + "</BinarySecurityToken></Security>";
	}

	/** Posts a whole envelope to url, with the SOAPAction header when action is given; see post. */
	protected String exchange(PropertyBag settings, String url, String action, String envelope) throws OperationException {
		HttpResponse<String> response;
		try {
			HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "text/xml; charset=utf-8");
			if (action != null)
				request.header("SOAPAction", action);
			response = client.send(request.POST(HttpRequest.BodyPublishers.ofString(envelope, StandardCharsets.UTF_8)).build(), HttpResponse.BodyHandlers.ofString());
		} catch (IOException | InterruptedException | IllegalArgumentException e) {
			throw ExceptionFactory.create("CrmConnectionError", "Could not reach the CRM server at {0}: {1}", settings.get("serviceurl"), e.toString());
		}
		if (response.statusCode() == 200)
			return response.body();
		String fault = response.body();
		Element faultString = null;
		try {
			faultString = find(parse(fault).getDocumentElement(), "faultstring");
		} catch (OperationException e) {
			// Not a SOAP answer; its text is the message.
		}
		String message = faultString == null ? "HTTP " + response.statusCode() + ": " + fault : faultString.getTextContent();
		PropertyBag cached = CacheManager.getInstance().get(settings.get("url") + ";" + settings.get("user") + ";" + settings.get("password"));
		if (message.contains(EXPIRED) && cached != null && StringUtils.isEqual(cached.get("_securitydata"), settings.get("securitydata")))
			cached.set("_expiredtime", "");
		throw ExceptionFactory.create(message.contains(EXPIRED) ? EXPIRED : "CrmServerError", message);
	}

	static Document parse(String xml) throws OperationException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw ExceptionFactory.create("XmlParseError", "The XML could not be read: {0}", e.getMessage());
		}
	}

	static String toXml(Node node) throws OperationException {
		try {
			StringWriter out = new StringWriter();
			javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.transform(new DOMSource(node), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			throw ExceptionFactory.create("XmlWriteError", "The XML could not be written: {0}", e.getMessage());
		}
	}

	/** The element children of parent, of the given local name when one is given. */
	static List<Element> children(Node parent, String... name) {
		List<Element> out = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (name.length == 0 || name[0].equals(n.getLocalName())))
				out.add((Element) n);
		return out;
	}

	/** The first element of the local name at or below node, or null. */
	static Element find(Node node, String name) {
		if (node instanceof Element && name.equals(node.getLocalName()))
			return (Element) node;
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			Element found = find(n, name);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The text of the first element of the local name below node, or null. */
	static String text(Node node, String name) {
		Element e = find(node, name);
		return e == null ? null : e.getTextContent();
	}
}
