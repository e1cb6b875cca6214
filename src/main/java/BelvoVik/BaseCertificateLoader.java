/*
 * Reads the fields of a CertificateStructure through its x509 certificate view. The exceptions are
 * the raw bytes and the thumbprint, which come from its encoded array. The helpers read only their
 * argument and keep no state. The three protected fields are declared here but never written by
 * this class.
 */
package BelvoVik;

import java.math.BigInteger;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The loaded entries, the last certificate found, and the fields of a certificate as
 * java.security.cert reads them.
 */
abstract class BaseCertificateLoader {

	protected List<CertificateEntry> entries = new ArrayList<>();
	protected String subjectName;
	protected CertificateInfo lastFound;

	protected String subjectNameOf(CertificateStructure cert) {
		return cert.x509.getSubjectX500Principal().getName();
	}

	protected String issuerOf(CertificateStructure cert) {
		return cert.x509.getIssuerX500Principal().getName();
	}

	protected byte[] encodedOf(CertificateStructure cert) {
		return cert.encoded;
	}

	protected BigInteger serialOf(CertificateStructure cert) {
		return cert.x509.getSerialNumber();
	}

	/**
	 * X509Certificate reports the version as 1, 2 or 3, not the zero-based number stored in the
	 * encoding.
	 */
	protected int versionOf(CertificateStructure cert) {
		return cert.x509.getVersion();
	}

	protected Date notBeforeOf(CertificateStructure cert) {
		return cert.x509.getNotBefore();
	}

	protected Date notAfterOf(CertificateStructure cert) {
		return cert.x509.getNotAfter();
	}

	protected PublicKey publicKeyOf(CertificateStructure cert) {
		return cert.x509.getPublicKey();
	}

	protected String signatureAlgOf(CertificateStructure cert) {
		return cert.x509.getSigAlgName();
	}

	// OIDs of the critical and non-critical extensions; none for a certificate without extensions.
	protected Set<String> extensionsOf(CertificateStructure cert) {
		// A TreeSet keeps the OIDs sorted and free of duplicates, so the order of the result is
		// stable from call to call.
		Set<String> oids = new TreeSet<>();
		// X509Certificate returns null for the extension sets of a certificate that has none. A
		// null critical set is therefore taken to mean there are no extensions at all, and the
		// non-critical set is skipped too.
		if (cert.x509.getCriticalExtensionOIDs() != null) {
			oids.addAll(cert.x509.getCriticalExtensionOIDs());
			oids.addAll(cert.x509.getNonCriticalExtensionOIDs());
		}
		return oids;
	}

	// The SHA-1 thumbprint.
	protected String fingerprintOf(CertificateStructure cert) {
		// The hash covers the whole encoded certificate, not just its public key.
		return DigestUtils.compute("SHA1", cert.encoded);
	}
}
