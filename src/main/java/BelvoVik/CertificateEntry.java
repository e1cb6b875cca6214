package BelvoVik;

// One loaded certificate with its subject name and anything kept beside it.
class CertificateEntry {

	CertificateStructure cert;
	String subjectName;
	Object extra;
}
