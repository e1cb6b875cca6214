package BelvoVik;

import java.security.cert.X509Certificate;

// A certificate from a bundle: its DER encoding and what java.security.cert made of it.
class CertificateStructure {

	final X509Certificate x509;
	final byte[] encoded;

	CertificateStructure(X509Certificate x509, byte[] encoded) {
		this.x509 = x509;
		this.encoded = encoded;
	}
}
