/*
 * Checked exception with a message, used for aborted downloads and for downloads that return no
 * file.
 */
package de.evlalia.ostarena;

public class DownloadCanceledException extends Exception {

	public DownloadCanceledException(String message) {
		super(message);
	}
}
