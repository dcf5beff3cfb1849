/*
 * Checked exception type with no fields or messages of its own.
 */
package de.evlalia.ostarena;

public class ClientVersionTooOldException extends Exception {
}
