package BelvoVik;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads attribute metadata from XML through SAX events. A subclass sees each element's start and
 * end; the text read since the last end is in text, and the element path in path.
 */
public abstract class MetadataParserBase extends DefaultHandler {
	protected boolean inSection = false;
	protected StringBuilder path = new StringBuilder();
	protected StringBuilder text = new StringBuilder();
	/** The attributes read, by logical name, in document order. */
	protected Map<String, AttributeInfo> attributes = new LinkedHashMap<String, AttributeInfo>();
	/** Attributes that belong to another one (AttributeOf), by logical name. */
	protected Map<String, AttributeInfo> linkedAttributes = new LinkedHashMap<String, AttributeInfo>();
	protected StringBuffer errors = new StringBuffer();

	public abstract void startElement(String namespace, String localName, String qname, boolean atts);

	public abstract void endElement(String namespace, String localName, String qname, boolean atts);

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		startElement(uri, localName, qName, atts.getLength() > 0);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		endElement(uri, localName, qName, false);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (inSection)
			text.append(ch, start, length);
	}

	/** Parses the document and gives the readable attributes; an error on the way is thrown. */
	public List<AttributeInfo> parse(String xml) throws OperationException {
		try {
			SAXParserFactory f = SAXParserFactory.newInstance();
			f.setNamespaceAware(true);
			f.newSAXParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), this);
		} catch (Exception e) {
			errors.append(StringUtils.errorMessage(e));
		}
		if (errors.length() > 0)
			throw ExceptionFactory.create("MetadataException", "The metadata could not be read: {0}", errors.toString());
		return new ArrayList<AttributeInfo>(attributes.values());
	}

	/** The name an element goes by in the path: its local name without a prefix. */
	protected String toElementName(String localName) {
		return localName.substring(localName.indexOf(':') + 1);
	}

	/** The stated precision when its source is the attribute itself (empty or "0"), else the default. */
	protected int resolvePrecision(int precision, int defaultPrecision, String precisionSource) {
		return precision >= 0 && (StringUtils.isNullOrEmpty(precisionSource) || precisionSource.equals("0")) ? precision : defaultPrecision;
	}

	/** The digits a value between minValue and maxValue needs with precision decimal places; -1 when unknown. */
	protected int computeRange(String maxValue, String minValue, int precision) {
		int digits = -1;
		for (String bound : new String[] { maxValue, minValue }) {
			if (!StringUtils.isNullOrEmpty(bound))
				digits = Math.max(digits, new BigDecimal(bound.trim()).toBigInteger().abs().toString().length());
		}
		return digits < 0 ? -1 : digits + Math.max(precision, 0);
	}

	/** Stores an attribute; it is the key when its logical name is the primary key's. */
	protected void addAttribute(String entityName, String readOnly, String logicalName, String schemaName, String attributeType, String description,
		String displayName, int rangeValue, int precision, int maxLength, String options, String requiredMessage, String primaryKeyName) {
		AttributeInfo info = new AttributeInfo(entityName, readOnly, logicalName.equalsIgnoreCase(primaryKeyName) ? "true" : "false", logicalName,
			schemaName, attributeType, description, displayName, rangeValue, precision, maxLength, options);
		info.requiredMessage = requiredMessage;
		attributes.put(logicalName, info);
	}
}
