package BelvoVik;

/**
 * An element of a schema that belongs to a namespace; type names written without one are
 * taken to be in it.
 */
class SchemaElement
{
    private final String namespace;

    public SchemaElement(String namespace, XmlNavigator navigator)
    {
        this.namespace = namespace;
    }

    public String namespace()
    {
        return namespace;
    }

    protected String resolveTypeName(String name)
    {
        return name == null || name.indexOf('.') >= 0 ? name : namespace + "." + name;
    }
}
