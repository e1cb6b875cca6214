/*
 * Checks ScriptCatalog's case-insensitive script lookup for the default and per-database catalogs,
 * and how UriParts splits a URI into scheme, host, decoded and raw path, and effective port.
 */
package BelvoVik;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CatalogAndUriTest {
    @Test
    void scriptCatalogIgnoresCase() throws Exception {
        ScriptCatalog catalog = ScriptCatalog.getDefault();
        String script = catalog.getScript("sys_tables.rsd");
        assertTrue(script.startsWith("<rsb:script"));
        // The dynamicscrm catalog returns the very same String instance as the default one, even
        // for an upper-case name; the catalog for another database name has no script.
        assertSame(script, ScriptCatalog.forDatabase("dynamicscrm").getScript("SYS_TABLES.RSD"));
        assertNull(catalog.getScript("nosuch.rsd"));
        assertNull(ScriptCatalog.forDatabase("other").getScript("sys_tables.rsd"));
    }

    @Test
    void uriParts() throws Exception {
        UriParts uri = new UriParts("https://host.example/a%20b/c?q=1");
        assertEquals("https", uri.getScheme());
        assertEquals("host.example", uri.getHost());
        assertEquals("/a b/c", uri.getPath());
        assertEquals("/a%20b/c", uri.getRawPath());
        // No port is written, so 443 comes from the https scheme and counts as the default port.
        assertEquals(443, uri.getEffectivePort());
        assertTrue(uri.isDefaultPort());
        UriParts other = new UriParts("http://h:8080/x");
        assertEquals(8080, other.getEffectivePort());
        assertFalse(other.isDefaultPort());
        // An unknown scheme and a relative reference both give -1 as effective port.
        assertEquals(-1, new UriParts("gopher://h/").getEffectivePort());
        assertEquals(-1, new UriParts("docs/a%20b").getEffectivePort());
    }
}
