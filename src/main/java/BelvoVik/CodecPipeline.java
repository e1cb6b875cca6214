/*
 * Encodes a header, a body and an optional trailer into one buffer wrapped with this class's tag,
 * and decodes them back in the same order. Decoding threads a position through each codec and
 * returns early whenever a codec reports incomplete. Trailer presence is decided once, by peeking
 * at the tag after the body.
 */
package BelvoVik;

class CodecPipeline extends BaseWriter {
    HeaderCodec headerCodec = new HeaderCodec();
    BodyCodec bodyCodec = new BodyCodec();
    TrailerCodec trailerCodec = new TrailerCodec();

    /**
     * Set after the first peek, so later reads keep the trailer decision instead of peeking again.
     */
    private boolean trailerChecked = false;

    public CodecPipeline() {
        super();
        tag = 0x30;
    }

    @Override
    public void write(WriterSink out) throws BaseException {
        WriterSink stream = new WriterSink();
        headerCodec.write(stream);
        bodyCodec.write(stream);
        if (trailerCodec.isPresent()) {
            trailerCodec.write(stream);
        }
        stream.wrap(tag);
        out.append(stream.toByteArray());
    }

    @Override
    protected int read(byte[] buffer, int offset) {
        int position = headerCodec.decode(buffer, offset);
        if (!headerCodec.complete) {
            return position;
        }
        position = bodyCodec.decode(buffer, position);
        if (!bodyCodec.complete) {
            return position;
        }
        // A body that ends exactly at the buffer end has no trailer, so no tag is peeked past the
        // end.
        if (!trailerChecked) {
            // The buffer ends with the SEQUENCE: a body that reaches its end has no trailer.
            if (position >= buffer.length) {
              return finishRead(buffer, position);
            }
            checkTrailer(buffer, position);
        }
        if (trailerCodec.isPresent()) {
          position = trailerCodec.decode(buffer, position);
          if (!trailerCodec.complete) {
            return position;
          }
        }
        return finishRead(buffer, position);
    }

    private void checkTrailer(byte[] buffer, int position) {
        // The trailer is present only when the next tag equals 0x02.
        trailerCodec.setPresent(readTag(buffer, position) == 0x02);
        trailerChecked = true;
    }


}
