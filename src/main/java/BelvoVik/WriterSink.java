package BelvoVik;

// The name some elements give BinaryWriter.
class WriterSink extends BinaryWriter {
}
