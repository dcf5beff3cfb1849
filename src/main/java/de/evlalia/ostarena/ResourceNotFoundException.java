/*
 * A checked exception that records which resource was not found, returned by getResource.
 */
package de.evlalia.ostarena;

public class ResourceNotFoundException extends Exception {
	
	private String resource;
	public ResourceNotFoundException(String resource) {
		this.resource = resource;
	}
	/**
	 * @return the resource
	 */
	public String getResource() {
		return resource;
	}

}
