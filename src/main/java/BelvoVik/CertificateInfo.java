/*
 * Holds the details found for one certificate: its encoding, serial number, version, names,
 * validity dates, public key, extension set and digest strings. Package-private setters fill it,
 * and build hands it back.
 */
package BelvoVik;

import java.math.BigInteger;
import java.security.PublicKey;
import java.util.Date;
import java.util.Set;

// What findCertificate tells of a certificate.
class CertificateInfo {

	/**
	 * Each field stays null, or zero for version, until its setter runs; the setters store arrays
	 * and sets as given, without copying them.
	 */
	byte[] encoded;
	BigInteger serialNumber;
	int version;
	String issuer, subject, commonName, signatureAlgorithm;
	Date notBefore, notAfter;
	PublicKey publicKey;
	Set<String> extensions;
	String md5, sha1, sha256, thumbprint;
	Object extra;

	void setEncoded(byte[] encoded) { this.encoded = encoded; }
	void setSerialNumber(BigInteger serialNumber) { this.serialNumber = serialNumber; }
	void setVersion(int version) { this.version = version; }
	void setIssuer(String issuer) { this.issuer = issuer; }
	void setSubject(String subject) { this.subject = subject; }
	void setCommonName(String commonName) { this.commonName = commonName; }
	void setSignatureAlgorithm(String signatureAlgorithm) { this.signatureAlgorithm = signatureAlgorithm; }
	void setNotBefore(Date notBefore) { this.notBefore = notBefore; }
	void setNotAfter(Date notAfter) { this.notAfter = notAfter; }
	void setPublicKey(PublicKey publicKey) { this.publicKey = publicKey; }
	void setExtensions(Set<String> extensions) { this.extensions = extensions; }
	void setMd5(String md5) { this.md5 = md5; }
	void setSha1(String sha1) { this.sha1 = sha1; }
	void setSha256(String sha256) { this.sha256 = sha256; }
	void setThumbprint(String thumbprint) { this.thumbprint = thumbprint; }
	void setExtra(Object extra) { this.extra = extra; }

	// The finished info, which the loader keeps as the last one found.
	CertificateInfo build() {
		// Returns this same object, not a copy, so later setter calls still change what the holder
		// sees.
		return this;
	}
}
