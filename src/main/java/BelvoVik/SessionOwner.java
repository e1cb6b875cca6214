package BelvoVik;

/**
 * The object that owns an ExpectSession.
 */
interface SessionOwner {
}
