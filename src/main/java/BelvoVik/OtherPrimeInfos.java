package BelvoVik;

/**
 * OtherPrimeInfos sequence.
 *
 */
class OtherPrimeInfos extends Asn1SequenceOf {
    /**
     * 48 is the DER tag for a constructed SEQUENCE.
     */
    public OtherPrimeInfos() {
        tag = 48;
    }

    /**
     * Encode the object
     *
     * @param sink The sink the object is written into
     * @throws BaseException if an entry is not an OtherPrimeInfo
     */
    @Override
    public void encode(WriterSink sink)
            throws BaseException {
        int i;
        // Entries are encoded into a separate sink so that wrapWithTag can prefix the tag and the
        // total content length.
        WriterSink content = new WriterSink();

        for (i = 0; i < items.size(); i++) {
            // Every entry must be an OtherPrimeInfo. On a mismatch it fails with code 222 and
            // writes nothing to sink.
            if (!(items.get(i) instanceof OtherPrimeInfo)) {
                throw new BaseException(222, "Type validation error in OtherPrimeInfos.");
            } else {
                // encode object
                ((Asn1Encodable) items.get(i)).encode(content);
            }
        }

        content.wrapWithTag(tag);
        sink.write(content.toByteArray());
    }

    @Override
    protected BaseWriter createEntry() {
        return new OtherPrimeInfo();
    }
}
