/*
 * Checked exception with no data; only its type signals the condition.
 */
package de.evlalia.ostarena;

public class OnlineRequiredException extends Exception{
}
