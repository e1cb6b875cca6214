package BelvoVik;

// The name CodecPipeline gives BodyEncoder.
class BodyCodec extends BodyEncoder {
}
