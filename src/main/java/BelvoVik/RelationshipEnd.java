/*
 * Reads an association end's role under the name roleName.
 */
package BelvoVik;

/**
 * Another name of AssociationEnd.
 */
class RelationshipEnd extends AssociationEnd
{
    public RelationshipEnd(String namespace, XmlNavigator navigator)
    {
        super(namespace, navigator);
    }

    public String roleName()
    {
        return getRole();
    }
}
