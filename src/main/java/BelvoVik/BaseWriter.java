package BelvoVik;

// The name some elements give EncodableBase.
abstract class BaseWriter extends EncodableBase {
}
