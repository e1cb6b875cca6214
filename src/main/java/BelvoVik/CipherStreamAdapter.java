/*
 * Reuses CipherStreamBase with no added members.
 */
package BelvoVik;

class CipherStreamAdapter extends CipherStreamBase{}
