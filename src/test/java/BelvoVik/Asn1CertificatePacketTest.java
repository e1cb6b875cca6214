/*
 * Checks encoders and readers against fixed bytes. Values are written through encode, which puts
 * them into a WriterSink and returns its bytes, and read back with parse, which returns how many
 * bytes it consumed and sets complete when a structure was read whole. Data files under
 * src/test/resources/asn1 hold output of openssl, and the certificate test takes the JDK's
 * CertificateFactory as its reference. The tests share no state; each builds its own objects.
 */
package BelvoVik;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import org.junit.jupiter.api.Test;

// DER values, the PKCS#7 bundle loader, the OpenPGP revocation-key subpacket, tar mode digits.
class Asn1CertificatePacketTest {

   static final Path DATA = Path.of("src/test/resources/asn1");

   /**
    * Spaces in the literals only group tag, length and content for reading; they are removed
    * before parsing.
    */
   static byte[] hex(String text) {
      return HexFormat.of().parseHex(text.replace(" ", ""));
   }

   /**
    * Gives the DER bytes of one value, so tests can compare whole encodings with hex literals.
    */
   static byte[] encode(Asn1Encodable value) throws BaseException {
      WriterSink sink = new WriterSink();
      value.encode(sink);
      return sink.toByteArray();
   }

   @Test
   void integerValueEncodesAndDecodesDer() throws Exception {
      int[] values = {0, 127, 128, -1, -129};
      // Each literal is tag 02, a length and the two's-complement content in the fewest bytes: 128
      // needs 0080 because 80 alone would read as negative, and -129 needs FF7F.
      String[] der = {"020100", "02017F", "02020080", "0201FF", "0202FF7F"};
      for (int i = 0; i < values.length; i++) {
         IntegerValue written = new IntegerValue();
         written.value = values[i];
         assertArrayEquals(hex(der[i]), encode(written));
         IntegerValue read = new IntegerValue();
         assertEquals(hex(der[i]).length, read.parse(hex(der[i]), 0));
         assertEquals(values[i], read.value);
      }
      // Five content bytes hold 0x0100000000, more than an int can keep, so parse fails with code
      // 446.
      EncodingException tooLong = assertThrows(EncodingException.class, () -> new IntegerValue().parse(hex("02050100000000"), 0));
      assertEquals(446, tooLong.getCode());
   }

   @Test
   void fixedValueWriterWritesUtf8String() throws Exception {
      FixedValueWriter written = new FixedValueWriter();
      written.value = "Grüße";
      // Tag 0C with length 7: the UTF-8 bytes of Grüße, where ü and ß take two bytes each.
      assertArrayEquals(hex("0C07 4772C3BCC39F65"), encode(written));
      FixedValueWriter read = new FixedValueWriter();
      read.parse(hex("0C07 4772C3BCC39F65"), 0);
      assertEquals("Grüße", read.value);
   }

   // otherprimes.der: the otherPrimeInfos of a four-prime RSA key (openssl genrsa -primes 4),
   // otherprimes.txt: its INTEGERs as openssl asn1parse prints them.
   @Test
   void otherPrimeInfosMatchOpenssl() throws Exception {
      byte[] der = Files.readAllBytes(DATA.resolve("otherprimes.der"));
      List<String> integers = Files.readAllLines(DATA.resolve("otherprimes.txt"));
      OtherPrimeInfos read = new OtherPrimeInfos();
      // The whole file must be consumed, and the items come in the file's order.
      assertEquals(der.length, read.parse(der, 0));
      assertTrue(read.complete);
      assertEquals(2, read.items.size());
      OtherPrimeInfos written = new OtherPrimeInfos();
      for (int i = 0; i < 2; i++) {
         OtherPrimeInfo info = (OtherPrimeInfo) read.items.get(i);
         // The text file lists prime, exponent and coefficient of each item in turn, in hex.
         assertEquals(new BigInteger(integers.get(3 * i), 16), info.prime);
         assertEquals(new BigInteger(integers.get(3 * i + 1), 16), info.exponent);
         assertEquals(new BigInteger(integers.get(3 * i + 2), 16), info.coefficient);
         OtherPrimeInfo copy = new OtherPrimeInfo();
         copy.prime = info.prime;
         copy.exponent = info.exponent;
         copy.coefficient = info.coefficient;
         written.items.add(copy);
      }
      // Fresh items holding the same numbers must give back the file byte for byte.
      assertArrayEquals(der, encode(written));
   }

   @Test
   void setOfAttributeValuesKeepsEachValuesType() throws Exception {
      // A SET of two values of different string types, 0C and 13; the second item keeps its own
      // tag on reading, and the whole set encodes back unchanged.
      byte[] der = hex("3106 0C0161 130162");
      SetOfAttributeValues read = new SetOfAttributeValues();
      read.parse(der, 0);
      assertEquals(2, read.items.size());
      AttributeValue second = (AttributeValue) read.items.get(1);
      assertEquals(0x13, second.typeCode);
      assertEquals("b", second.value);
      assertArrayEquals(der, encode(read));
   }

   @Test
   void listsRefuseForeignItems() {
      OtherPrimeInfos primes = new OtherPrimeInfos();
      primes.items.add(new AttributeValue());
      SetOfAttributeValues values = new SetOfAttributeValues();
      values.items.add(new OtherPrimeInfo());
      // A list holding an item of the other list's type fails to encode with code 222.
      assertEquals(222, assertThrows(BaseException.class, () -> encode(primes)).getCode());
      assertEquals(222, assertThrows(BaseException.class, () -> encode(values)).getCode());
   }

   @Test
   void compositeEncoderWritesAndReadsThreeParts() throws Exception {
      // A SEQUENCE of length 10 holding the INTEGERs 1, 300 and -1 in header, body and trailer
      // order.
      byte[] der = hex("300A 020101 0202012C 0201FF");
      CompositeEncoder written = new CompositeEncoder();
      written.headerPart.value = 1;
      written.bodyPart.value = 300;
      written.trailerPart.value = -1;
      BinaryWriter writer = new BinaryWriter();
      written.encode(writer);
      assertArrayEquals(der, writer.toByteArray());
      CompositeEncoder read = new CompositeEncoder();
      assertEquals(der.length, read.parse(der, 0));
      assertTrue(read.complete);
      assertEquals(300, read.bodyPart.value);
      assertEquals(-1, read.trailerPart.value);
      CompositeEncoder cut = new CompositeEncoder();
      // Nine of the twelve bytes cut the last INTEGER short, so parse returns 0 and leaves
      // complete false.
      assertEquals(0, cut.parse(java.util.Arrays.copyOf(der, 9), 0));
      assertFalse(cut.complete);
   }

   @Test
   void codecPipelineTrailerIsOptional() throws Exception {
      CodecPipeline written = new CodecPipeline();
      written.headerCodec.value = 1;
      written.bodyCodec.value = 2;
      // While setPresent is false the trailer is left out and the SEQUENCE holds 6 bytes; once
      // present it holds 9.
      assertArrayEquals(hex("3006 020101 020102"), encode(written));
      written.trailerCodec.value = 3;
      written.trailerCodec.setPresent(true);
      byte[] der = hex("3009 020101 020102 020103");
      assertArrayEquals(der, encode(written));

      CodecPipeline with = new CodecPipeline();
      with.parse(der, 0);
      assertTrue(with.trailerCodec.isPresent());
      assertEquals(3, with.trailerCodec.value);
      CodecPipeline without = new CodecPipeline();
      // The INTEGER after the SEQUENCE is not its trailer.
      assertEquals(9, without.parse(hex("3007 020101 0202012c 02012a"), 0));
      // The SEQUENCE's length 7 covers just the two INTEGERs, so parse stops after 2 + 7 = 9
      // bytes, complete, with no trailer read.
      assertTrue(without.complete);
      assertFalse(without.trailerCodec.isPresent());
      assertEquals(300, without.bodyCodec.value);
      // The trailer's length reaches past the SEQUENCE's end.
      CodecPipeline cut = new CodecPipeline();
      // Three INTEGERs of 3 bytes fill the declared 9, yet the last one claims 2 content bytes
      // where only 1 remains.
      cut.parse(hex("3009 020101 020102 020201"), 0);
      assertFalse(cut.complete);
   }

   // bundle.p7b / bundle.p7c: openssl crl2pkcs7 -nocrl of two self-signed certificates, CN=One and CN=Two.
   @Test
   void pkcs7LoaderFindsCertificatesAsJdkReadsThem() throws Exception {
      byte[] pem = Files.readAllBytes(DATA.resolve("bundle.p7b"));
      List<X509Certificate> jdk = new ArrayList<>();
      // The JDK's reading of the PEM bundle is the reference for every field checked below.
      for (var cert : CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(pem))) {
         jdk.add((X509Certificate) cert);
      }
      for (String file : new String[] {"bundle.p7b", "bundle.p7c"}) {
         byte[] path = DATA.resolve(file).toString().getBytes(StandardCharsets.UTF_8);
         byte[] bytes = Files.readAllBytes(DATA.resolve(file));
         // Each file is loaded two ways, as load is called here: kind 11 with the bytes of its
         // path, kind 0 with its contents.
         for (Object[] blob : new Object[][] {{11, path}, {0, bytes}}) {
            Pkcs7CertificateLoader loader = new Pkcs7CertificateLoader();
            loader.load((Integer) blob[0], (byte[]) blob[1], null);
            for (X509Certificate cert : jdk) {
               CertificateInfo info = loader.findCertificate(cert.getSubjectX500Principal().getName(), null);
               assertEquals(cert.getSerialNumber(), info.serialNumber);
               assertEquals(cert.getIssuerX500Principal().getName(), info.issuer);
               assertEquals(cert.getNotBefore(), info.notBefore);
               assertEquals(cert.getNotAfter(), info.notAfter);
               byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(cert.getEncoded());
               // The thumbprint is the upper-case hex of the SHA-1 over the DER certificate, and
               // sha1 repeats it.
               assertEquals(HexFormat.of().withUpperCase().formatHex(sha1), info.thumbprint);
               assertEquals(info.thumbprint, info.sha1);
            }
            // Both "*" and a lower-case "two" select the second certificate the JDK read, CN=Two.
            assertEquals(jdk.get(1).getSerialNumber(), loader.findCertificate("*", null).serialNumber);
            assertEquals(jdk.get(1).getSerialNumber(), loader.findCertificate("two", null).serialNumber);
         }
      }
   }

   @Test
   void pkcs7LoaderRefusesWhatIsNoBundle() {
      Pkcs7CertificateLoader loader = new Pkcs7CertificateLoader();
      byte[] notBundle = DATA.resolve("otherprimes.der").toString().getBytes(StandardCharsets.UTF_8);
      // A readable file that is no bundle fails with code 271, a missing one with a message naming
      // only the file, and a PEM header without an end line also fails.
      assertEquals(271, assertThrows(CertificateLoadException.class, () -> loader.load(11, notBundle, null)).getCode());
      byte[] missing = DATA.resolve("missing.p7b").toString().getBytes(StandardCharsets.UTF_8);
      CertificateLoadException noFile = assertThrows(CertificateLoadException.class, () -> loader.load(11, missing, null));
      assertEquals("Could not open file (missing.p7b).", noFile.getMessage());
      byte[] noEnd = "-----BEGIN PKCS7-----\nMIIB\n".getBytes(StandardCharsets.US_ASCII);
      assertThrows(CertificateLoadException.class, () -> loader.load(0, noEnd, null));
      // A subject that no certificate has, Three, gives code 272.
      assertEquals(272, assertThrows(CertificateLoadException.class, () -> loader.findCertificate("Three", null)).getCode());
   }

   @Test
   void revocationKeySubpacketWritesReadsAndDumps() throws Exception {
      byte[] fingerprint = hex("0123456789ABCDEF0123456789ABCDEF01234567");
      PgpPublicKeyPacket written = new PgpPublicKeyPacket();
      written.setSensitive(false);
      written.setKeyBytes(fingerprint, 20);
      // Length 17 hex, 23, covers type 0C, class, algorithm and the 20-byte fingerprint; with
      // setSensitive(false) the class is 80 and the unset algorithm writes 00.
      assertArrayEquals(hex("17 0C 80 00 0123456789ABCDEF0123456789ABCDEF01234567"), written.getEncoded());

      byte[] der = hex("17 0C 80 11 0123456789ABCDEF0123456789ABCDEF01234567");
      PgpPublicKeyPacket read = new PgpPublicKeyPacket();
      read.load(der);
      read.setSensitive(true);  // before any getter: the loaded algorithm and fingerprint stay
      // setSensitive(true) adds 0x40 to the class, 80 becoming C0, the 192 of the dump, while
      // algorithm 11 hex, 17, prints as DSA.
      assertArrayEquals(hex("17 0C C0 11 0123456789ABCDEF0123456789ABCDEF01234567"), read.getEncoded());
      assertEquals(17, read.getAlgorithm());
      assertArrayEquals(fingerprint, read.getKeyBytes());
      assertEquals("\r\n\t\tSubpacket: 12\r\n\t\t\tClass: 192\r\n\t\t\tPublic-key Algorithm: DSA"
            + "\r\n\t\t\tFingerprint: 0123456789ABCDEF0123456789ABCDEF01234567", read.toString());

      PgpPublicKeyPacket cut = new PgpPublicKeyPacket();
      // The length byte 0C leaves fewer bytes than the 20-byte fingerprint needs, so reading it
      // fails with code 446.
      cut.load(hex("0C 0C 80 11 0123456789ABCDEF0123"));
      assertEquals(446, assertThrows(EncodingException.class, cut::getKeyBytes).getCode());
   }

   @Test
   void digitStampGivesTarModeField() {
      DigitStamp file = new DigitStamp();
      // A new stamp holds the octal mode 644 as seven digits and a NUL, the eight bytes of a tar
      // mode field; normalizeDigits turns it into 755.
      assertArrayEquals("0000644\0".getBytes(StandardCharsets.US_ASCII), file.digits);
      DigitStamp directory = new DigitStamp();
      directory.normalizeDigits();
      assertArrayEquals("0000755\0".getBytes(StandardCharsets.US_ASCII), directory.digits);
   }
}
