/*
 * Fetches pricingdecimalprecision from one organization record and hands the reply back with a new
 * empty bag.
 */
package BelvoVik;

/**
 * The organization's pricingdecimalprecision.
 */
public class PrecisionRequest extends FetchRequest {
	protected void send(PropertyBag settings) throws OperationException {
		// The FetchXML is escaped because it travels as text inside fetchXml.
		handBack(post(settings, "<Fetch><fetchXml>" + StringUtils.escapeXml("<fetch count=\"1\"><entity name=\"organization\">"
			+ "<attribute name=\"pricingdecimalprecision\"/></entity></fetch>") + "</fetchXml></Fetch>"), PropertyBagFactory.create(), 1);
	}
}
