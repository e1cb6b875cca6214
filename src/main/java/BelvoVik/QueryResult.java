package BelvoVik;

/** What a query gives back: rows (XmlResultSource), an update count (CacheResult) or nothing. */
interface QueryResult {
}
