package BelvoVik;

// The name CodecPipeline gives TrailerEncoder.
class TrailerCodec extends TrailerEncoder {
}
