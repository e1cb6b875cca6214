package BelvoVik;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Runs the FetchXML in "fetchxml", one page of it: "pagesize" rows (5000 when unset, fewer when
 * "top" is smaller) of page "pagecount" (1 when unset), continuing after "cookiestring". Each
 * result is a row; a lookup value gives name_id, name_name and name_logicalname, and a joined
 * table's column "table.column" is named table_column. When the server has more records, the last
 * row carries rows@next: the rows returned so far, the next page and the paging cookie, one per
 * line.
 */
public class FetchRequest extends RequestBase {
	protected void send(PropertyBag settings) throws OperationException {
		int size = StringUtils.toInt(settings.get("pagesize"), 5000);
		int top = StringUtils.toInt(settings.get("top"), 0);
		if (top > 0 && top < size)
			size = top;
		int page = StringUtils.toInt(settings.get("pagecount"), 1);
		String cookie = StringUtils.valueOrDefault(settings.get("cookiestring"), "");
		handBack(post(settings, body(settings, size, page, cookie)), settings, page);
	}

	protected String body(PropertyBag settings, int size, int page, String cookie) throws OperationException {
		Document fetch = parse(settings.get("fetchxml"));
		Element root = fetch.getDocumentElement();
		root.setAttribute("count", "" + size);
		root.setAttribute("page", "" + page);
		if (!cookie.isEmpty())
			root.setAttribute("paging-cookie", cookie);
		return "<Fetch><fetchXml>" + StringUtils.escapeXml(toXml(fetch)) + "</fetchXml></Fetch>";
	}

	/** Hands back the rows of a resultset answer. */
	protected void handBack(String answer, PropertyBag settings, int page) throws OperationException {
		Element resultset = find(parse(answer), "resultset");
		java.util.List<Element> results = children(resultset, "result");
		int returned = StringUtils.toInt(settings.get("resultsreturned"), 0) + results.size();
		for (int i = 0; i < results.size(); i++) {
			ResultRowContext row = row();
			for (Element value : children(results.get(i))) {
				String name = value.getLocalName().replace('.', '_');
				if (value.hasAttribute("type")) {
					row.set(name + "_id", value.getTextContent());
					row.set(name + "_name", value.getAttribute("name"));
					row.set(name + "_logicalname", value.getAttribute("type"));
				} else {
					row.set(name, value.getTextContent());
				}
			}
			if (i == results.size() - 1 && "1".equals(resultset.getAttribute("morerecords")))
				row.set("rows@next", returned + "\r\n" + (page + 1) + "\r\n" + resultset.getAttribute("paging-cookie"));
			collect(row);
		}
	}
}
