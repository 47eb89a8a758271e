/*
 * Stand-in for the GigaSpaces data grid client (org.openspaces.core.GigaSpaceConfigurer): creates the file-backed
 * GigaSpace stand-in for the space a UrlSpaceConfigurer names.
 */
package org.openspaces.core;

import org.openspaces.core.space.UrlSpaceConfigurer;

public class GigaSpaceConfigurer {

	private final UrlSpaceConfigurer urlSpaceConfigurer;

	public GigaSpaceConfigurer(UrlSpaceConfigurer urlSpaceConfigurer) {
		this.urlSpaceConfigurer = urlSpaceConfigurer;
	}

	public GigaSpace create() {
		return new GigaSpace(urlSpaceConfigurer.getSpaceName());
	}
}
