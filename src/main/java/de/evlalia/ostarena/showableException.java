/*
 * Checked exception that carries only a message text.
 */
package de.evlalia.ostarena;

public class showableException extends Exception {

	public showableException(String msg){
		super(msg);
	}
}
