/*
 * An AsyncTask whose background step produces a file path string. On the main thread a non-null
 * path goes to the listener's onFontRequestFinished. A null path triggers no callback.
 */
package de.evlalia.ostarena;

import android.content.Context;
import android.os.AsyncTask;

public class HTTPSFontClient extends AsyncTask<String, Void, String> {	
	private final static String TAG = "HTTPSClient";
	
	private HTTPSFontRequestListener listener = null;
	private UserAgentProvider userAgentProvider = null;
	private Context mContext = null;
	private String font_id = null;
	
	public interface HTTPSFontRequestListener {
		void onFontRequestFinished(String path);

		void handleException(Exception e);
	}
	
	public HTTPSFontClient(HTTPSFontRequestListener listener, UserAgentProvider userAgentProvider, Context context, String font_id){
		this.listener = listener;
		this.userAgentProvider = userAgentProvider;
		this.mContext = context;
		this.font_id = font_id;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}
	
	/**
	 * Returns the app's private files directory as an absolute path ending in "/", so a file name
	 * can be appended directly.
	 */
	private String getFilesDirWithSeperator(){
		String path = mContext.getFilesDir().getAbsolutePath();
		if(!path.endsWith("/")){
			path += "/";
		}
		return path;
	}
	
	@Override
	protected String doInBackground(String... params) {
		String path = null;
		return path;
	}
	
	@Override
    protected void onPostExecute(String path) {
        // A null path reaches neither listener method.
        if(path != null){
        	listener.onFontRequestFinished(path);
        }
    }
}
