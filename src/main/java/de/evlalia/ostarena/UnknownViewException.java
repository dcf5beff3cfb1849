/*
 * A checked exception with no fields or constructors of its own.
 */
package de.evlalia.ostarena;

public class UnknownViewException extends Exception {

}
