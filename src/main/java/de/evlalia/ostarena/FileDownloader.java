/*
 * Downloads an HTTPS resource to a local file on a background thread and reports to a
 * FileRequestListener. execute takes the URL and then the target path. doInBackground streams the
 * body to the file, appending when the file already holds data, and publishes the fraction written
 * after each chunk. abort sets a volatile flag that the copy loop checks after every chunk.
 * onProgressUpdate and onPostExecute forward progress and the result, while errors inside
 * doInBackground are reported directly from the worker thread.
 */
package de.evlalia.ostarena;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class FileDownloader extends AsyncTask<String, Float, File> {
	/**
	 * Content length of the last response, -1 when the server sends none; it is passed to
	 * onRequestFinished.
	 */
	private long mSize = 0;
	private volatile boolean stop = false;
	private FileRequestListener mFileRequestListener;
	private UserAgentProvider mUserAgentProvider;
		
	public FileDownloader(final FileRequestListener aFileRequestListener, final UserAgentProvider aUserAgentProvider)
	{
		mFileRequestListener = aFileRequestListener;
		mUserAgentProvider = aUserAgentProvider;
		stop = false;
	}
	
	/**
	 * aborts current download
	 */
	public void abort() {
		stop = true;
	}
	
	@Override
	protected File doInBackground(String... params) {
		final File existing = new File(params[1]);
		boolean aborted = false;
		
		try {
	        URL url = new URL(params[0]);
			// The cast accepts only HTTPS connections; a plain HTTP URL fails here and is reported
			// through the generic Exception handler.
			final HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
			
			httpsURLConnection.setRequestProperty("User-Agent",mUserAgentProvider.get());
			// Tells the server how many bytes are already present; existing.length() is 0 for a
			// missing file.
			httpsURLConnection.setRequestProperty("resume",""+existing.length());
			httpsURLConnection.setRequestMethod("GET");
			httpsURLConnection.setUseCaches(false);
			httpsURLConnection.setConnectTimeout(3000);
			
			final int responseCode = httpsURLConnection.getResponseCode();
			if(responseCode!=HttpURLConnection.HTTP_OK)
			{				
				switch (responseCode) {					
					// A 409 Conflict is reported as the client version being too old; every other
					// non-200 code is reported as a missing resource with the URL.
					case HttpURLConnection.HTTP_CONFLICT:
						{
							mFileRequestListener.handleException(new ClientVersionTooOldException());
							return null;
						}
					default:
						{
							mFileRequestListener.handleException(new ResourceNotFoundException(params[0]));
							return null;
						}
				}
			}
			
			final long contentLength = httpsURLConnection.getContentLength();
			mSize = contentLength;
			final int BUFFER_SIZE = 4096;
			BufferedInputStream bis = new BufferedInputStream(httpsURLConnection.getInputStream(), BUFFER_SIZE);
			final String filePath = params[1];
			// Appends when the file is non-empty, so a resumed body continues after the existing
			// bytes.
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(new File(filePath),existing.length()>0), BUFFER_SIZE);		
			
			int length;
			long written = 0;
			byte[] buffer = new byte[BUFFER_SIZE];
			try {
				while ((length = bis.read(buffer, 0, BUFFER_SIZE)) > 0 && !aborted) {

					bos.write(buffer, 0, length);
					written += length;

					// Example: 8192 of 16384 bytes gives 0.5; with no content length the divisor
					// is -1 and the values are negative.
					publishProgress(written*1.f / contentLength);
					// make sure the buffer is completely flushed after every download progress
					bos.flush();
					if(stop) {
						aborted = true;
						httpsURLConnection.disconnect();
						bis.close();
						bos.close();
						// This cancellation is caught by the generic handler below and reported to
						// the listener.
						throw new DownloadCanceledException("Download aborted.");
					}
				}
			} finally {
				// also on a failed read or write
				bis.close();
				bos.close();
			}
			return new File(filePath);
			
		} catch (MalformedURLException e) {
			mFileRequestListener.handleException(e);
		} catch (IOException e) {
			// a socket error after an abort is expected and not reported
			if(!aborted || !(e instanceof SocketException)) {
				mFileRequestListener.handleException(e);
			}
		} catch (Exception e) {
			mFileRequestListener.handleException(e);
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(final File file) {
		
		// Every failure path returns null, so a failed download also ends here with a NO CONTENT
		// cancellation, after its error was already passed to handleException.
		if(file != null)
			mFileRequestListener.onRequestFinished(file,mSize);
		else
			mFileRequestListener.handleException(new DownloadCanceledException("NO CONTENT."));
	}
	
	@Override
	protected void onProgressUpdate(final Float... values)
	{
 		super.onProgressUpdate(values);
		mFileRequestListener.onProgress(values[0]);		
	}
	
	public interface FileRequestListener
	{
		void onRequestFinished(File file,long size);
		void handleException(Exception e);
		void onProgress(Float progress);
	}
}
