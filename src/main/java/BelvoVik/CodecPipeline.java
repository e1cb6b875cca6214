package BelvoVik;

class CodecPipeline extends BaseWriter {
    HeaderCodec headerCodec = new HeaderCodec();
    BodyCodec bodyCodec = new BodyCodec();
    TrailerCodec trailerCodec = new TrailerCodec();

    private boolean headerDone = false;

    public CodecPipeline() {
        super();
        tag = (0x30);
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
        if (!headerDone) {
            // When the body ends exactly at the buffer end, headerDone stays false so a later call
            // reads the flag.
            if (position >= buffer.length) {
              return position;
            }
            readFlags(buffer, position);
        }
        if (trailerCodec.isPresent()) {
          position = trailerCodec.decode(buffer, position);
        }
        return finishRead(buffer, position);
    }

    private void readFlags(byte[] buffer, int position) {
        int value = readTag(buffer, position);
        trailerCodec.setPresent(value == 0x02);
        headerDone = true;
    }


}
