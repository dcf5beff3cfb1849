/*
 * Downloads one image over HTTPS as an AsyncTask. doInBackground fetches and decodes the URL in
 * params[0] on a worker thread. Failures go to the listener's handleException from that worker
 * thread, while onPostExecute passes a decoded bitmap to onImageRequestFinished on the main
 * thread.
 */
package de.evlalia.ostarena;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HTTPSImageClient extends AsyncTask<String, Void, Bitmap> {	
	private final static String TAG = "HTTPSClient";
	
	private HTTPSImageRequestListener listener = null;
	private UserAgentProvider userAgentProvider = null;
	
	public interface HTTPSImageRequestListener {
		void onImageRequestFinished(Bitmap image);

		void handleException(Exception e);
	}
	
	public HTTPSImageClient(HTTPSImageRequestListener listener, UserAgentProvider userAgentProvider){
		this.listener = listener;
		this.userAgentProvider = userAgentProvider;
	}
	

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}
	
	@Override
	protected Bitmap doInBackground(String... params) {
		Bitmap bitmap = null;
		HttpsURLConnection httpsURLConnection = null;
		try {
			URL url = new URL(params[0]);
			httpsURLConnection = (HttpsURLConnection) url.openConnection();
			httpsURLConnection.setRequestProperty("User-Agent", userAgentProvider.get());
			httpsURLConnection.setRequestMethod("GET");
			httpsURLConnection.setUseCaches(false);
			// Only the connect step is limited, to 3000 ms.
			httpsURLConnection.setConnectTimeout(3000);
			int responseCode = httpsURLConnection.getResponseCode();
			// HTTP 409 maps to ClientVersionTooOldException and any other non-200 to
			// ResourceNotFoundException; bitmap stays null, so no success callback follows.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				if (responseCode == HttpURLConnection.HTTP_CONFLICT) {
					this.listener.handleException(new ClientVersionTooOldException());
				} else {
					this.listener.handleException(new ResourceNotFoundException(params[0]));
				}
			} else {
				InputStream in = httpsURLConnection.getInputStream();
				// decodeStream returns null for undecodable data, in which case neither callback
				// is made.
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			}
		} catch (MalformedURLException e) {
			this.listener.handleException(e);
		} catch (IOException e) {
			this.listener.handleException(e);
		} finally {
			// Runs on both success and error paths, so the connection is released once it was
			// opened.
			if (httpsURLConnection != null) {
				httpsURLConnection.disconnect();
			}
		}
		return bitmap;
	}
	
	@Override
    protected void onPostExecute(Bitmap bmp) {
        if(bmp != null){
        	listener.onImageRequestFinished(bmp);
        }
    }
}
