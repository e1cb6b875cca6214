package BelvoVik;

/** A cursor over result rows. */
interface ResultSetLike {
}
