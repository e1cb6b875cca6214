package BelvoVik;

// First part of CompositeEncoder's sequence: an INTEGER.
class HeaderEncoder extends IntegerValue {
}
