package BelvoVik;

// The name CodecPipeline gives HeaderEncoder.
class HeaderCodec extends HeaderEncoder {
}
