package BelvoVik;

import java.util.Arrays;

/**
 * ContentInfo ::= SEQUENCE { contentType OBJECT IDENTIFIER, content [0] EXPLICIT ANY }.
 * parse reads the content type; signed data becomes a SignedData, any other content stays null.
 */
class Pkcs7Structure {

	// 1.2.840.113549.1.7.2, signedData
	private static final byte[] SIGNED_DATA = {0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x07, 0x02};

	static class ContentInfo {
		Object content;
	}

	final ContentInfo contentInfo = new ContentInfo();

	void parse(byte[] der) {
		AttributeValue info = new AttributeValue();
		AttributeValue contentType = new AttributeValue();
		info.parse(der, 0);
		if (info.complete) {
			contentType.parse(info.data, 0);
		}
		if (contentType.complete && Arrays.equals(contentType.data, SIGNED_DATA)) {
			contentInfo.content = new SignedData(der);
		}
	}
}
