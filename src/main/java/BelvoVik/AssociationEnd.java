/*
 * Reads one association end from the XML node under the navigator: its role, its type, a
 * multiplicity coded as 0, 1 or 2, and a cascade flag taken from a child OnDelete element. The
 * constructor steps into that child and then restores the saved path, so the caller's position is
 * unchanged afterwards.
 */
package BelvoVik;

class AssociationEnd extends SchemaElement {
    private String roleName = "";
    private String type = "";
    private int multiplicity = 0;
    private int cascadeDelete = 0;

    public String getRole() {
        return roleName;
    }

    public String getType() {
        return resolveTypeName(type);
    }

    public int getMultiplicity() {
        return multiplicity;
    }

    public int getCascadeDelete() {
        return cascadeDelete;
    }

    public AssociationEnd(String namespace, XmlNavigator navigator) {
        super(namespace, navigator);
        String savedpath = navigator.getPath();

        roleName = navigator.getAttribute("Role");
        type = navigator.getAttribute("Type");

        String mult = navigator.getAttribute("Multiplicity");
        // Matched case-insensitively: "1" gives 1, "*" gives 2, and any other text, such as
        // "0..1", gives 0.
        if (TextUtils.equalsIgnoreCase(mult, "1"))
            multiplicity = 1;
        else if (TextUtils.equalsIgnoreCase(mult, "*"))
            multiplicity = 2;

        else
            multiplicity = 0;

        // A successful moveTo changes the navigator's position, which is why the saved path is
        // restored after this block.
        if (navigator.moveTo(navigator.getPath() + "/OnDelete"))
            if (TextUtils.equalsIgnoreCase(navigator.getAttribute("Action"), "Cascade"))
                cascadeDelete = 1;
            else
                cascadeDelete = 0;
        navigator.setPath(savedpath);
    }
}
