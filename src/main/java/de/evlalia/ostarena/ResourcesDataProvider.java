/*
 * Declares an empty class that has no fields, constructors or methods.
 */
package de.evlalia.ostarena;

public class ResourcesDataProvider {
}
