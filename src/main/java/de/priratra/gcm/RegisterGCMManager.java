/*
 * Obtains a GCM registration ID and keeps the stored ID, and the app version it was registered
 * for, in step with a third-party server that subclasses reach through the two abstract server
 * hooks. register() reads the stored ID and versions from daten and re-sends any stored ID to the
 * server. When no ID is stored or the app version differs, it also fetches an ID in the background
 * through registerInBackGround. The shared mListener sets the static serverSendComplete flag, and
 * on failure it clears the stored ID. unregister() clears the stored ID only after the server
 * reports success.
 */
package de.priratra.gcm;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public abstract class RegisterGCMManager {

	private GoogleCloudMessaging gcm;
	private String regid;
	private String regidNew;
	private Context context;
	private DatenInterface daten;
	private Integer currentVersion;
	private GCMRegistrationListener mListener;
	/**
	 * Gibt an, ob die Übertragung der Registrierungs-ID an den Server
	 * erfolgreich abgeschlossen wurde
	 */
	private static boolean serverSendComplete = true;

	public RegisterGCMManager(Context context, DatenInterface daten) {
		this.context = context;
		this.daten = daten;

		// Without a data store, a Daten built on the context is used, so daten is never null after
		// construction.
		if (this.daten == null) {
			this.daten = new Daten(context);
		}

		// A failed server send clears the stored ID, so the next register() call sees no ID and
		// fetches one again.
		mListener = new GCMRegistrationListener() {

			@Override
			public void onSuccess(Object returnValue) {
				serverSendComplete = true;
			}

			@Override
			public void onException(Exception e) {
				serverSendComplete = false;
				RegisterGCMManager.this.daten.setregID(null);
			}
		};

	}

	public abstract String getSenderID();

	protected abstract void registerAtThirdPartyServer(String registrationID, final GCMRegistrationListener listener);

	protected abstract void unregisterAtThirdPartyServer(String registrationID, final GCMRegistrationListener listener);

	public void registerInBackGround(final GCMRegistrationListener listener) {
		// onPostExecute runs on the main thread; a null result means the IOException was already
		// passed to onException, so onSuccess is skipped.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (result != null) {
					listener.onSuccess(result);
				}
			}

			@Override
			protected String doInBackground(Void... params) {
				String ergebnis = null;

				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}

					// gcm.register blocks on the network, which is why it runs in doInBackground.
					regid = gcm.register(getSenderID());
					ergebnis = regid;
				} catch (IOException ex) {
					listener.onException(ex);
				}

				return ergebnis;
			}
		}.execute(null, null, null);
	}

	public void unregister() {
		// Nothing happens when no ID is stored, and a failed server call leaves the stored ID in
		// place.
		regid = daten.getregID();

		if (regid != null) {
			unregisterAtThirdPartyServer(regid, new GCMRegistrationListener() {

				@Override
				public void onSuccess(Object returnValue) {
					daten.setregID(null);
				}

				@Override
				public void onException(Exception e) {
				}
			});
		}
	}

	public void register() {
		regid = daten.getregID();
		Integer registeredVersion = daten.getRegisteredAppVersion();
		currentVersion = daten.getAppVersion();

		if (regid != null) {
			// Vorhandene ID erneut beim Server registrieren
			registerAtThirdPartyServer(regid, mListener);
		}

		// Example: current 5 and registered 4 gives true; both null gives false; current null and
		// registered 3 gives true.
		boolean versionChanged = (currentVersion == null) ? (registeredVersion != null)
				: !currentVersion.equals(registeredVersion);
		if ((regid == null) || versionChanged) {
			// gcm registrieren
			registerInBackGround(new GCMRegistrationListener() {
				@Override
				public void onSuccess(Object object) {
					if (object == null) {
						daten.setregID(null);
					} else {
						regidNew = object.toString();
						regid = daten.getregID();
						// If the fetched ID matches the stored one (already re-sent above), only
						// the registered version is saved. Otherwise the new ID is stored, and the
						// flag stays false until mListener reports success.
						if (regidNew.equals(regid)) {
							// Wenn sich ID bei Neustart/Update nicht geändert hat
							daten.setRegisteredAppVersion(currentVersion);
						} else {
							daten.setregID(regidNew);
							serverSendComplete = false;
							registerAtThirdPartyServer(regidNew, mListener);
						}
					}

				}

				@Override
				public void onException(Exception e) {
					daten.setregID(null);
				}
			});
		}
	}

}
