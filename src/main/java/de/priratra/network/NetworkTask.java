/*
 * Posts to a URL off the main thread, passes the response or I/O failure to the callback, then
 * signals completion.
 */
package de.priratra.network;

import android.os.AsyncTask;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class NetworkTask extends AsyncTask<String, Void, Void> {

	private NetworkTaskExcecutor excecutor;

	public NetworkTask(NetworkTaskExcecutor excecutor) {
		this.excecutor = excecutor;
	}

	@Override
	protected Void doInBackground(String... params) {
		HttpClient http_client = new DefaultHttpClient();
		// Only the first argument is the POST target; with no arguments this fails before the try
		// block.
		HttpPost http_post = new HttpPost(params[0]);
		try {
			HttpResponse http_response = http_client.execute(http_post);
			excecutor.doInBackground(http_response);
		}
		catch (ClientProtocolException e) {
			excecutor.handleException(e);
		} 
		catch (IOException e) {
			excecutor.handleException(e);
		}
		finally {
			// Shuts down connections after the callback has read the response, on success or
			// failure.
			http_client.getConnectionManager().shutdown();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void v) {
		super.onPostExecute(v);
		excecutor.onNetworkTaskFinished();
	}

}
