package BelvoVik;

/**
 * Runs a QueryExpression over "entityset": "select" is the ColumnSet content (all columns when
 * empty), "query" the Criteria content and "orderby" the Orders content, as given; paged and
 * answered as FetchRequest.
 */
public class QueryExpressionRequest extends FetchRequest {
	protected String body(PropertyBag settings, int size, int page, String cookie) {
		return "<RetrieveMultiple><query><EntityName>" + StringUtils.escapeXml(settings.get("entityset")) + "</EntityName><ColumnSet>"
			+ StringUtils.valueOrDefault(settings.get("select"), "") + "</ColumnSet><Criteria>" + StringUtils.valueOrDefault(settings.get("query"), "")
			+ "</Criteria><Orders>" + StringUtils.valueOrDefault(settings.get("orderby"), "") + "</Orders><PageInfo><Count>" + size
			+ "</Count><PageNumber>" + page + "</PageNumber><PagingCookie>" + StringUtils.escapeXml(cookie) + "</PagingCookie></PageInfo></query></RetrieveMultiple>";
	}
}
