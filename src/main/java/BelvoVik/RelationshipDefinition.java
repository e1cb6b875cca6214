/*
 * Reads a relationship element's first two End children into RelationshipEnd objects and looks one
 * up by role name.
 */
package BelvoVik;

class RelationshipDefinition extends SchemaElement
{
    private RelationshipEnd firstEnd;
    private RelationshipEnd secondEnd;

    public RelationshipDefinition(String namespaceUri, XmlNavigator parser)
    {
        super(namespaceUri, parser);

        String path = parser.currentPath();

        parser.moveTo(path + "/End[1]");

        this.firstEnd = new RelationshipEnd(namespace(), parser);

        parser.moveTo(path + "/End[2]");

        this.secondEnd = new RelationshipEnd(namespace(), parser);

        // Moving back to the starting path returns the navigator to where the caller left it,
        // after both ends were read.
        parser.moveTo(path);
    }

    public RelationshipEnd findEnd(String relationshipName)
    {
        // Names are compared with NameUtil.sameName; the first end wins if both match, and null
        // means no end has that role.
        if (NameUtil.sameName(relationshipName, this.firstEnd.roleName()))
        {
            return this.firstEnd;
        }

        if (NameUtil.sameName(relationshipName, this.secondEnd.roleName()))
        {
            return this.secondEnd;
        }

        return null;
    }
}
