/*
 * Stand-in for the GigaSpaces data grid client (org.openspaces.core.space.UrlSpaceConfigurer): takes the space name
 * from a space URL such as "jini://host:port/(any)/FaresAndRules-space?locators=host:port". The host is ignored.
 */
package org.openspaces.core.space;

public class UrlSpaceConfigurer {

	private final String spaceName;

	public UrlSpaceConfigurer(String url) {
		String path = url.split("\\?")[0];
		this.spaceName = path.substring(path.lastIndexOf('/') + 1);
	}

	public String getSpaceName() {
		return spaceName;
	}
}
