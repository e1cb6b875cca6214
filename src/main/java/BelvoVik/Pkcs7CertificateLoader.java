/*
 * Loads the certificates of a PKCS#7 blob into the inherited entries list and looks them up by
 * subject or encoding. load can first read the blob from a file path, then strip PEM markers and
 * decode the body, and parseCertificates adds every certificate found in the SignedData.
 * findCertificate scans the entries, fills a CertificateInfo for the chosen one, and stores the
 * built result in lastFound.
 */
package BelvoVik;

import java.io.File;
import java.io.FileInputStream;

public class Pkcs7CertificateLoader extends BaseCertificateLoader implements CertificateLoader {

	protected Pkcs7CertificateLoader() { }

	@Override
	public void load(int secblobType, byte[] secBlob, String certPassword) {
		
		// type 11: the blob holds the path of a P7B file
		if (secblobType == 11) {
			
			// With type 11 the blob bytes are turned into text and used as a file path; the file
			// contents then replace the blob.
			File pfile = new File(CertificateUtils.toText(secBlob));
			if (!pfile.exists()) {
				throw new CertificateLoadException(303, "Could not open file (" + pfile.getName() + ").");
			}
			
			ByteAccumulator acc = new ByteAccumulator();
			byte[] buf = new byte[65536];
			
			int bufSize = 0;
			try {
				
				FileInputStream fis = new FileInputStream(pfile);
				
				// Reads in chunks of 64 KiB until read returns no more data. Any read failure is
				// reported as error 305, and the stream is not closed on that path.
				while ((bufSize = fis.read(buf)) > 0) {
					acc.write(buf, 0, bufSize);
				}
				
				fis.close();
				
			} catch (Exception ex) {
				throw new CertificateLoadException(305, "Could not read file (" + pfile.getName() + ").");
			}
			
			secBlob = acc.toByteArray();
		}
		
		byte[] startMarker = CertificateUtils.toBytes("-----BEGIN PKCS7-----");
		byte[] endMarker = CertificateUtils.toBytes("-----END PKCS7-----");
		
		// PEM input is recognized only when the start marker sits at offset 0; leading white space
		// means it is treated as DER.
		if (ByteAccumulator.regionMatches(startMarker, 0, secBlob, 0, startMarker.length)) {
			
			int s;
			// Skips the CR (13) and LF (10) bytes that follow the start marker, so s points at the
			// first byte of the body.
			for (s = startMarker.length; s < secBlob.length; s++) {
				if (secBlob[s] != 13 && secBlob[s] != 10) { break; }
			}
			
			int e = ByteAccumulator.indexOfBytes(secBlob, endMarker);
			if (e < 0) {
				throw new CertificateLoadException(0, "Can note find '-----END PKCS7-----' in the P7B file.");
			}
			// Steps back from the end marker over any line breaks, so e is the last byte of the
			// body, which makes the decoded length e - s + 1.
			--e;
			for (;e >= 0; e--) {
				if (secBlob[e] != 13 && secBlob[e] != 10) { break; }
			}
			
			secBlob = CertificateUtils.decode(CertificateUtils.copyRange(secBlob, s, e-s+1));
		}
		
		// without PEM markers the blob is taken as DER
		parseCertificates(secBlob);
	}
	
	private void parseCertificates(byte[] secBlob) {
		Pkcs7Structure p7 = new Pkcs7Structure();
		p7.parse(secBlob);
		
		// Only SignedData content is accepted, and any other content type fails with error 271.
		if (!(p7.contentInfo.content instanceof SignedData)) {
			throw new CertificateLoadException(271, "Blob is not a correct PKCS7 structure.");
		}
		
		SignedData sd = (SignedData)p7.contentInfo.content;
		// Every certificate in the set is added, with its subject name cached on the entry.
		for (int i=0; i<sd.certificates.size(); i++) {
			CertificateEntry ce = new CertificateEntry();
			ce.cert = sd.certificates.get(i);
			ce.subjectName = this.subjectNameOf(ce.cert);
			this.entries.add(ce);
		}
	}
	
	@Override
	public CertificateInfo findCertificate(String subject, byte[] encoded) {
		// The loop keeps scanning after a match, so the last entry matched by "*", by name or by
		// encoded bytes is chosen. A substring match is used only while no earlier entry has
		// matched, and a later match can still replace it.
		CertificateEntry ret = null;
		for (int i=0; i<entries.size(); i++) {
			CertificateEntry ce = entries.get(i);
			String issuedTo = this.subjectNameOf(ce.cert);
			
			if (subject.equals("*")) {
				ret = ce;
			} else if (CertificateUtils.matchesName(issuedTo, subject)) {
				ret = ce;
			} else if (ret == null && issuedTo.toLowerCase().indexOf(subject.toLowerCase()) > -1) {
				ret = ce;
			}
			
			// An exact match on the encoded bytes overrides the subject rules for that entry.
			if (CertificateUtils.sameBytes(encoded, this.encodedOf(ce.cert))) {
				ret = ce;
			}
			
		}
		
		CertificateInfo info = new CertificateInfo();
		
		if (ret != null) {
			// The subject name is also stored on the loader and reused as the common name below.
			this.subjectName = subjectNameOf(ret.cert);
			byte[] enc = encodedOf(ret.cert);
			info.setEncoded(enc);
			info.setSerialNumber(serialOf(ret.cert));
			info.setVersion(versionOf(ret.cert));
			info.setIssuer(issuerOf(ret.cert));
			info.setNotBefore(notBeforeOf(ret.cert));
			info.setSubject(ret.subjectName);
			info.setNotAfter(notAfterOf(ret.cert));
			info.setPublicKey(publicKeyOf(ret.cert));
			info.setSignatureAlgorithm(signatureAlgOf(ret.cert));
			info.setExtensions(extensionsOf(ret.cert));
			info.setCommonName(subjectName);
			info.setMd5(DigestUtils.compute("MD5", enc));
			info.setSha1(DigestUtils.compute("SHA1", enc));
			info.setSha256(DigestUtils.compute("SHA256", enc));
			info.setThumbprint(fingerprintOf(ret.cert));
			info.setExtra(ret.extra);
			
			// The built record is kept in lastFound, and the caller receives the CertificateInfo
			// itself.
			lastFound = info.build();
			return info;
		}

		// Reached only when no entry matched; error 272 tells the caller that no certificate was
		// found.
		throw new CertificateLoadException(272, "Cannot find specified certificate.");
	}
	
}
