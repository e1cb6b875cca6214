/*
 * Implements ExtensionBase without adding any members.
 */
package BelvoVik;

class EmptyExtension implements  ExtensionBase
{
}
