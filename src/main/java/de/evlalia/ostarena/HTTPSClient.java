package de.evlalia.ostarena;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * GETs params[0] and hands the body to the listener. Both callbacks arrive in onPostExecute, on
 * the UI thread, and exactly one of them is called per request: 200 gives the body, 409 a
 * ClientVersionTooOldException, any other status a ResourceNotFoundException with the URL, and a
 * failed connection its IOException unchanged.
 */
public class HTTPSClient extends AsyncTask<String, Void, String> {
	private final static String TAG = "HTTPSClient";
	
	private HTTPSRequestListener listener = null;
	private UserAgentProvider userAgentProvider = null;
	private int connectionTimeOut = 15000;
	private Exception exception = null;
	
	public interface HTTPSRequestListener {
		void onRequestFinished(String data);

		void handleException(Exception e);
	}
	
	public HTTPSClient(HTTPSRequestListener listener, UserAgentProvider userAgentProvider){
		this.listener = listener;
		this.userAgentProvider = userAgentProvider;
	}
	
	/**
	 * Connect timeout in milliseconds, 15000 unless set. There is no read timeout.
	 */
	public void setConnectionTimeOut(int millis){
		this.connectionTimeOut = millis;
	}
	
	@Override
	protected String doInBackground(String... params) {
		HttpURLConnection httpsURLConnection = null;
		try {
			URL url = new URL(params[0]);
			// A non-HTTPS URL fails this cast; the ClassCastException is reported like any error.
			httpsURLConnection = (HttpsURLConnection) url.openConnection();
			httpsURLConnection.setRequestProperty("User-Agent", userAgentProvider.get());
			httpsURLConnection.setRequestMethod("GET");
			httpsURLConnection.setUseCaches(false);
			httpsURLConnection.setConnectTimeout(connectionTimeOut);
			int responseCode = httpsURLConnection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				// The whole body as UTF-8, line breaks kept.
				InputStream is = httpsURLConnection.getInputStream();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int length;
				while ((length = is.read(buffer)) != -1) {
					bos.write(buffer, 0, length);
				}
				is.close();
				return bos.toString("UTF-8");
			} else if (responseCode == HttpURLConnection.HTTP_CONFLICT) {
				exception = new ClientVersionTooOldException();
			} else {
				exception = new ResourceNotFoundException(params[0]);
			}
		} catch (Exception e) {
			// IOExceptions (also MalformedURLException) are passed on unchanged.
			exception = e;
		} finally {
			if (httpsURLConnection != null) {
				httpsURLConnection.disconnect();
			}
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(String response) {
		if (exception != null) {
			listener.handleException(exception);
		} else {
			listener.onRequestFinished(response);
		}
	}
}
