/*
 * Sends a form-encoded HTTPS POST built from postData to the URL in params[0] as an AsyncTask. The
 * background step returns the response body, or null on a non-200 status or an I/O error. On the
 * main thread a body goes to onRequestFinished; otherwise handleException gets the stored status
 * exception or a generic "No Response" one.
 */
package de.evlalia.ostarena;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

public class HTTPSPostClient extends AsyncTask<String, Void, String> {	
	private final static String TAG = "HTTPSClient";
	
	private HTTPSRequestListener listener = null;
	private UserAgentProvider userAgentProvider = null;
	private HashMap<String, String> postData;
	/**
	 * Written only in doInBackground and read in onPostExecute, carrying the status error across
	 * threads.
	 */
	private Exception exception = null;
	
	public interface HTTPSRequestListener {
		void onRequestFinished(String response);

		void handleException(Exception e);
	}
	
	public HTTPSPostClient(HTTPSRequestListener listener, UserAgentProvider userAgentProvider, HashMap<String, String> postData){
		this.listener = listener;
		this.userAgentProvider = userAgentProvider;
		this.postData = postData;
	}
	
	
	@Override
	protected String doInBackground(String... params) {
		String response = null;
		try {
			URL url = new URL(params[0]);
			HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
			httpsURLConnection.setRequestProperty("User-Agent", userAgentProvider.get());
			httpsURLConnection.setRequestMethod("POST");
			// Builds an application/x-www-form-urlencoded body. For example {"a":"1 2","b":"x"}
			// gives "a=1+2&b=x" or "b=x&a=1+2", since HashMap order is not fixed.
			StringBuilder pData = new StringBuilder();
			Set<String> keys = postData.keySet();
			for(String key : keys){
				if (pData.length() != 0) pData.append('&');
				pData.append(URLEncoder.encode(key, "UTF-8"));
				pData.append("=");
				// String.valueOf turns a null value into the text "null" before encoding.
				pData.append(URLEncoder.encode(String.valueOf(postData.get(key)), "UTF-8"));
			}
			httpsURLConnection.setUseCaches(false);
			httpsURLConnection.setConnectTimeout(3000);
			httpsURLConnection.setDoOutput(true);
			// The body is already percent-encoded ASCII, so the writer's default charset does not
			// change it.
			OutputStreamWriter writer = new OutputStreamWriter(httpsURLConnection.getOutputStream());
			writer.write(pData.toString());
			writer.flush();
			// Reading the status code sends the written body and waits for the response.
			int responseCode = httpsURLConnection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				BufferedReader br = new BufferedReader( 
	                     new InputStreamReader( 
	                          httpsURLConnection.getInputStream()));
				String line;
				StringBuilder sb = new StringBuilder();
				while((line = br.readLine()) != null){
					// Every line gets '\n' appended, so the returned body always ends with a
					// newline when non-empty.
					sb.append(line+'\n');
				}
				writer.close();
				br.close();
				Log.e("response: ", sb.toString());
				response = sb.toString();
			} else {
			    // response stays null, so onPostExecute reports this exception in place of "No Response".
			    if (responseCode == HttpURLConnection.HTTP_CONFLICT) {
			      this.exception = new ClientVersionTooOldException();
			    }
			    else {
			      this.exception = new ResourceNotFoundException(params[0]);
			    }
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return response;
	}
	
	
	@Override
    protected void onPostExecute(String response) {
        if(response != null){
        	listener.onRequestFinished(response);
        } else {
        	listener.handleException(exception != null ? exception : new Exception("No Response"));
        }
    }
}
