package BelvoVik;

/**
 * Loads certificates from a blob (secblobType 11: the blob is a file path) and finds one by subject
 * ("*" takes any) or by its encoding.
 */
interface CertificateLoader {

	void load(int secblobType, byte[] secBlob, String certPassword);

	CertificateInfo findCertificate(String subject, byte[] encoded);
}
