/*
 * Checked exception with no fields or methods; only its type carries meaning.
 */
package de.evlalia.ostarena;

public class IsOnlineModuleButServerIsDownException extends Exception {

}
