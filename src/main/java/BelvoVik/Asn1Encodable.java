/*
 * An element that writes its own encoding into a WriterSink.
 */
package BelvoVik;

interface Asn1Encodable {

   void encode(WriterSink sink) throws BaseException;
}
