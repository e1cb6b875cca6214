package BelvoVik;

// Second part of CompositeEncoder's sequence: an INTEGER.
class BodyEncoder extends IntegerValue {
}
