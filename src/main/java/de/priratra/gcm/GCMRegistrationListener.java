/*
 * Callbacks for a registration result: an untyped success payload or the exception that occurred.
 */
package de.priratra.gcm;

public interface GCMRegistrationListener {
	public void onSuccess(Object json);
	public void onException(Exception e);
}
