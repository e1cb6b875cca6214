/*
 * Parses a URI string once and exposes its host, path, scheme and port. When the URI gives no
 * port, it fills in the usual one for http, https, ftp and ssh.
 */
package BelvoVik;

import java.net.URI;
import java.net.URISyntaxException;

public class UriParts {
	
	private URI uri;

	/**
	 * Throws URISyntaxException for any string that java.net.URI rejects.
	 */
	public UriParts(String relURI) throws URISyntaxException {
		
		uri = new URI(relURI);
	}

	public String getHost() {
		return uri.getHost();
	}

	public String getPath() {
		return uri.getPath();
	}

	public String getRawPath() {
		return uri.getRawPath();
	}

	public int getEffectivePort() {
		return uri.getPort() > 0 ? uri.getPort() : this.getDefaultPort();
	}

	private int getDefaultPort() {
		String scheme = this.getScheme();
		int defaultPort = -1;
		// The scheme comparisons are case-sensitive, so a scheme written "HTTP" gets -1.
		if ("http".equals(scheme)) {
			defaultPort = 80;
		} else if ("https".equals(scheme)) {
			defaultPort = 443;
		} else if ("ftp".equals(scheme)) {
			defaultPort = 21;
		} else if ("ssh".equals(scheme)) {
			defaultPort = 22;
		}
		return defaultPort;
	}

	public String getScheme() {
		return uri.getScheme();
	}

	public boolean isDefaultPort() {
		return this.getEffectivePort() == this.getDefaultPort();
	}
}
