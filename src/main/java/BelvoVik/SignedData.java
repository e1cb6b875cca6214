/*
 * The constructor fills certificates in the order the factory returns them, pairing each cast
 * X509Certificate with its own encoded bytes.
 */
package BelvoVik;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

// The certificates of a PKCS#7 signed-data blob, read by java.security.cert.
class SignedData {

	final List<CertificateStructure> certificates = new ArrayList<>();

	SignedData(byte[] der) {
		try {
			for (Certificate cert : CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(der))) {
				certificates.add(new CertificateStructure((X509Certificate) cert, cert.getEncoded()));
			}
		} catch (CertificateException ex) {
			// Any CertificateException, from the factory or from getEncoded, becomes code 271, so
			// construction fails rather than giving a partial list.
			throw new CertificateLoadException(271, "Blob is not a correct PKCS7 structure.");
		}
	}
}
