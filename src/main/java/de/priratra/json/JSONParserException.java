package de.priratra.json;

/**
 * Exception für den JSON-Parser
 *
 */
public class JSONParserException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Konstruktor
	 * 
	 * @param cause Ursache der Exception
	 */
	public JSONParserException(String cause) {
		// The message is the only detail. No underlying exception is chained.
		super(cause);
	}
}
