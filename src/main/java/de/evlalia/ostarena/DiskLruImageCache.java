/*
 * Keeps PNG copies of bitmaps on disk and evicts the entries with the smallest last-request time
 * once their total size exceeds a limit. An in-memory JSON journal lists each image's filename,
 * byte size, resource key and last-request time. put writes an image and appends an entry, get
 * reads the image and stamps the time, and eviction removes both the entry and the file. Changes
 * only set journalChanged; the journal reaches disk through saveJournal or finalize. The journal
 * and the images share one directory named after Build.ID under the chosen cache root.
 */
package de.evlalia.ostarena;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;

import de.priratra.json.JSArray;
import de.priratra.json.JSONParser;
import de.priratra.json.JSONParserException;
import de.priratra.json.JSObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Comparator;
import java.util.Date;

public class DiskLruImageCache {
	
	/**
	 * Limit in bytes, compared against the sum of the journal's sizeinbytes values.
	 */
	private int cacheSize;
	private JSObject journal;
	private Context context;
	private Object lockObj = new Object();
	/**
	 * Dirty flag: _saveJournal writes nothing while it is false.
	 */
	private boolean journalChanged = false;
	
	public DiskLruImageCache(Context pContext, int pCacheSize) throws IOException, JSONParserException {
		cacheSize = pCacheSize;
		context = pContext;
		// Order matters: setupJournal creates the file with an empty links array when it is
		// absent, so loadJournal has a file to parse.
		setupJournal();
		loadJournal();
		// The returned name is unused; the call's effect is to sort the links array in place by
		// last_request, ascending.
		getFilenameOfLeastRecentlyUsedImage();
	}
	
	/**
	 * The IOException is swallowed, so callers cannot tell whether the journal reached disk.
	 */
	public synchronized void saveJournal() {
		try {
			_saveJournal();
		} catch (IOException e) {
			// ignore this IOException
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Persists pending changes when the garbage collector finalizes the cache.
		_saveJournal();
		super.finalize();
	}
	
	private synchronized void setupJournal() throws IOException {
		/*
		 * the journal looks like this:
		 * 
		 * {"links": [
		 * 			{"filename": String, "sizeinbytes": long, "resource_key": String, "last_request": long_of_system_time},
		 * 			{"filename": String, "sizeinbytes": long, "resource_key": String, "last_request": long_of_system_time},
		 * 				... ] }
		 */
		File journalFile = getJournalFile();
		if (!journalFile.exists()) {
			journalFile.getParentFile().mkdirs();
			journalFile.createNewFile();
			
			// put empty JSObject in journal file
			JSObject j = new JSObject();
			JSArray links = new JSArray();
			j.put("links", links);
			BufferedWriter writer = new BufferedWriter( new OutputStreamWriter(new FileOutputStream(journalFile)) );
			writer.write(j.toString());
			writer.close();
			// Set so that the next save writes the file even if nothing else changes.
			journalChanged = true;
		}
	}
	
	private File getJournalFile() {
		// Because Build.ID is part of the path, a device reporting a different build ID finds no
		// journal and starts with an empty cache.
		return getDiskCacheDir(context, Build.ID+File.separator+"journal.dat");
	}
	
	public static File getDiskCacheDir(Context context, String uniqueName) {
	    // The external cache is chosen when external storage is mounted or built in; only
	    // removable storage that is not mounted falls back to the internal cache directory.
	    final String cachePath =
	        Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
	        !isExternalStorageRemovable() ? getExternalCacheDir(context).getPath() :
	                            context.getCacheDir().getPath();

	    return new File(cachePath + File.separator + uniqueName);
	}

	/**
	* Check if external storage is built-in or removable.
	*
	* @return True if external storage is removable (like an SD card), false
	*         otherwise.
	*/
	public static boolean isExternalStorageRemovable() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			return Environment.isExternalStorageRemovable();
		}
		// Before Gingerbread the platform offers no such check, so storage is treated as
		// removable.
		return true;
	}
	
	/**
	* Get the external app cache directory.
	*
	* @param context The context to use
	* @return The external cache dir
	*/
	@TargetApi(Build.VERSION_CODES.FROYO)
	public static File getExternalCacheDir(Context context) {
		if (hasExternalCacheDir()) {
			return context.getExternalCacheDir();
		}
        
        // Before Froyo we need to construct the external cache dir ourselves
        final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
        // Builds Android/data/<package>/cache under the external storage root.
        return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
	}
	
	public static boolean hasExternalCacheDir() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}
	
	private synchronized void loadJournal() throws IOException, JSONParserException {
		File journalFile = getJournalFile();
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(journalFile)));
		String journalData = "";
		while (reader.ready()) {
			// readLine drops line breaks, so a multi-line journal is joined into one string before
			// parsing.
			journalData += reader.readLine();
		}
		reader.close();
		journal = new JSONParser().parse(journalData);
	}
	
	@SuppressWarnings("unchecked")
	private synchronized String getFilenameOfLeastRecentlyUsedImage() {
		JSArray links = (JSArray)journal.get("links");
		links.sort(new Comparator<Object>(){
			@Override
			public int compare(Object lhs, Object rhs) {
				JSObject lhsJS = (JSObject)lhs;
				JSObject rhsJS = (JSObject)rhs;
				
				// The parser may return last_request as any numeric type, so it is converted to a
				// long through its string form.
				long last_request1 = Long.valueOf(""+lhsJS.get("last_request"));
				long last_request2 = Long.valueOf(""+rhsJS.get("last_request"));
				
				// Ascending order puts the oldest request first; an entry never read still holds 0
				// from put and therefore sorts before every entry that has been read.
				if(last_request1 < last_request2) {
					return -1;
				}
				else if(last_request1 == last_request2) {
					return 0;
				}
				else {
					return 1;
				}
			}
		});
		
		// After sorting, index 0 is the eviction candidate; null comes back only when that slot is
		// null.
		return links.get(0)!=null?(String) ( (JSObject)links.get(0) ).get("filename"):null;
	}
	
	@SuppressWarnings("unchecked")
	private void deleteImageFromJournal(String filename) throws IOException {
		int deleteIndex = -1;
		JSArray links = (JSArray) journal.get("links");
		
		for(int i=0;i<links.size();i++) {
			JSObject entry = (JSObject)links.get(i);
			// Only the first entry with a matching filename is removed.
			if(entry.get("filename")!=null && entry.get("filename").equals(filename)) {
				deleteIndex = i;
				break;
			}
		}
		
		if(deleteIndex>=0) {
			links.remove(deleteIndex);
		}
		// The journal is marked dirty even when no entry matched.
		journalChanged = true;
	}
	
	private void deleteLeastRecentlyUsedImage() throws IOException {		
		String filename = getFilenameOfLeastRecentlyUsedImage();
		if(filename!=null) {
			deleteImageFromJournal(filename);
			// The path is built the same way as in saveImage, so it points at the stored PNG.
			File f = getDiskCacheDir(context, Build.ID+File.separator+filename);
			f.delete();
		}
	}
	
	/**
	 * The filename is the current epoch milliseconds plus .png, and it is generated before the key
	 * is checked.
	 */
	@SuppressWarnings("unchecked")
	public void put(String resourceKey,Bitmap bmp) throws IOException {
		// generate filename
		String filename = new Date().getTime()+".png";
		
		// clear cache
		long currentCacheSize = getCurrentCacheSize();
		synchronized (lockObj) {
			// Eviction runs before the new image is counted, so the total can end above the limit.
			// With cacheSize 100, 90 bytes cached and a 50-byte image, nothing is evicted and the
			// total becomes 140; the next put then evicts until the total is 100 or less.
			while(currentCacheSize>cacheSize) {		
				deleteLeastRecentlyUsedImage();
				currentCacheSize = getCurrentCacheSize();
			}
		}
			
		// A key already present is left as it is: the bitmap is not rewritten and its entry keeps
		// its old time.
		if(!cacheContains(resourceKey)) {
			long bmpSizeInBytes = saveImage(filename, bmp);
			
			JSObject cacheEntry = new JSObject();
			cacheEntry.put("filename", filename);
			cacheEntry.put("sizeinbytes", bmpSizeInBytes);
			cacheEntry.put("resource_key", resourceKey);
			// Starts at 0, so the new image ranks as least recently used until get stamps it.
			cacheEntry.put("last_request", 0);
			
			((JSArray)journal.get("links")).add(cacheEntry);
			journalChanged = true;
		}
	}
	
	private long getCurrentCacheSize() {
		JSArray links = (JSArray)journal.get("links");
		long sum = 0;
		for(int i=0;i<links.size();i++) {
			JSObject entry = (JSObject) links.get(i);
			if(entry.get("sizeinbytes")!=null) {
				// Uses the same string conversion as the comparator, because the stored number's
				// type depends on the parser.
				sum+=Long.valueOf(""+entry.get("sizeinbytes"));
			}
		}
		return sum;
	}
	
	public boolean cacheContains(String resourceKey) {
		JSArray links = (JSArray)journal.get("links");
		for(int i=0;i<links.size();i++) {
			JSObject entry = (JSObject) links.get(i);
			if(entry.get("resource_key")!=null && entry.get("resource_key").equals(resourceKey))
				return true;
		}
		return false;
	}
	
	private long saveImage(String filename, Bitmap bmp) throws IOException {
		File f = getDiskCacheDir(context, Build.ID+File.separator+filename);
		f.getParentFile().mkdirs();
		FileOutputStream fos = new FileOutputStream(f);
		try {
			// PNG is lossless and ignores the quality value; the recorded size is the file length
			// after compression.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} finally {
			fos.close();
		}
		return f.length();
	}
	
	private synchronized void _saveJournal() throws IOException {
		if(journalChanged) {
			File journalFile = getJournalFile();
			BufferedWriter writer = new BufferedWriter( new OutputStreamWriter(new FileOutputStream(journalFile)) );
			// Rewrites the whole file. journalChanged stays true afterwards, so every later call
			// writes again.
			writer.write(journal.toString());
			writer.close();
		}
	}
	
	/**
	 * Returns null when the key is unknown or the read throws; last_request is stamped only after
	 * a read that threw nothing.
	 */
	public Bitmap get(String resourceKey) {
		String filename = getFilename(resourceKey);
		if(filename==null) {
			return null;
		}
		else {
			Bitmap bitmap;
			try {
				bitmap = readImage(filename);
				updateLastRequestInJournal(resourceKey);
				return bitmap;
			} catch (IOException e) {
				return null;
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private void updateLastRequestInJournal(String resourceKey) {
		JSArray links = (JSArray)journal.get("links");
		for(int i=0;i<links.size();i++) {
			JSObject entry = (JSObject) links.get(i);
			if(entry.get("resource_key")!=null && entry.get("resource_key").equals(resourceKey)) {
				// Stamps the current time, which moves this entry to the end of the eviction
				// order.
				entry.put("last_request", new Date().getTime());
				journalChanged = true;
				break;
			}
		}
	}
	
	private String getFilename(String resourceKey) {
		JSArray links = (JSArray)journal.get("links");
		for(int i=0;i<links.size();i++) {
			JSObject entry = (JSObject) links.get(i);
			if(entry.get("resource_key")!=null && entry.get("resource_key").equals(resourceKey))
				return (String)entry.get("filename");
		}
		return null;
	}
	
	private synchronized Bitmap readImage(String filename) throws IOException {
		File f = getDiskCacheDir(context, Build.ID+File.separator+filename);
		FileInputStream fis = new FileInputStream(f);
		Bitmap img;
		try {
			// decodeStream yields null for data it cannot decode, and get passes that null on.
			img = BitmapFactory.decodeStream(fis);
		} finally {
			fis.close();
		}
		return img;
	}
}
