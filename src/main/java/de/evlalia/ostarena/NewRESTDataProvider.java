package de.evlalia.ostarena;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import de.priratra.json.JSArray;
import de.priratra.json.JSONParser;
import de.priratra.json.JSONParserException;
import de.priratra.json.JSObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The DataProvider the app installs. On top of RESTDataProvider it keeps update flags per entry,
 * refreshes modules on request, downloads the full content as a zip, and loads the ads. While the
 * device is offline, a module that is not stored locally is reported as DeviceIsOfflineException.
 */
public class NewRESTDataProvider extends RESTDataProvider {
	private Context mContext;
	private FileDownloader mFileDownloader;

	public NewRESTDataProvider(String baseURI, String api_key, Context context, LocalDataProvider localDataProvider){
		super(baseURI, api_key, context, localDataProvider);
		this.mContext = context;
	}

	/**
	 * Every later URL, also those built by RESTDataProvider, carries this key.
	 */
	public void setApi_key(String api_key){
		this.api_key = api_key;
	}

	/**
	 * A network that is still connecting counts as online.
	 */
	public boolean isOnline(){
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return (netInfo != null && netInfo.isConnectedOrConnecting());
	}

	/**
	 * Offline, only the local copy is used; if there is none the listener gets a
	 * DeviceIsOfflineException instead of a download attempt. Online (and for online modules) the
	 * inherited loading runs.
	 */
	@Override
	public void loadModule(final ContentRequest cr, final DataListener listener) {
		if (isOnline() || cr.isOnlineModule()){
			super.loadModule(cr, listener);
		}else{
			mLocalDataProvider.loadModule(cr, new DataListener() {
				@Override
				public void onDataLoaded(String id, String data) {
					listener.onDataLoaded(id, data);
				}

				@Override
				public void onException(String id, Exception e) {
					listener.onException(id, new DeviceIsOfflineException());
				}
			});
		}
	}

	/**
	 * An inline layout (web requests, see MainActivity.openURL) is answered at once; any other
	 * goes through loadLayout(String), so a flagged layout is downloaded again.
	 */
	public void loadLayout(OpenRequest or, DataListener listener){
		if (or.getLayout() != null){
			listener.onDataLoaded(or.getLayoutID(), or.getLayout().toString());
		}else{
			loadLayout(or.getLayoutID(), listener);
		}
	}

	public void loadModuleFromLocalStorage(ContentRequest cr, DataListener listener){
		mLocalDataProvider.loadModule(cr, listener);
	}

	/**
	 * True when the local update list holds an item with this module type and id and, if entry is
	 * not null, this entry (entry null matches every item of the module). A missing or unreadable
	 * list gives false: UpdateLogic reopens a request while it is new, so "true on error" would
	 * loop.
	 */
	public boolean isNew(String module_type, String id, String entry){
		JSObject updateObj = readUpdateFile();
		if (id == null || updateObj == null || !(updateObj.get("updates") instanceof JSArray)){
			return false;
		}
		JSArray list = (JSArray) updateObj.get("updates");
		for (int i=0;i<list.size();i++){
			if (list.get(i) instanceof JSObject && matches((JSObject) list.get(i), module_type, id, entry)){
				return true;
			}
		}
		return false;
	}

	/**
	 * The "time" of the local update list, 0 when there is none.
	 */
	public Long getLastUpdateTime(){
		JSObject updateObj = readUpdateFile();
		Object time = updateObj == null ? null : updateObj.get("time");
		if (time instanceof Number){
			return ((Number) time).longValue();
		}
		return 0L;
	}

	/**
	 * First start: creates an empty update list stamped with the current time (epoch ms, the unit
	 * of the server's "time"), so everything downloaded now counts as current. An existing list is
	 * kept.
	 */
	public void setupUpdateFile(){
		try {
			mLocalDataProvider.readFile("updates");
		} catch (IOException e) {
			try {
				mLocalDataProvider.saveFile("updates", "{\"time\":"+System.currentTimeMillis()+",\"updates\":[]}");
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * The entry of a module that no longer exists on the server: matching items lose their entry,
	 * so the parent module is flagged instead.
	 */
	public void changeEntryToModuleInUpdateList(ContentRequest cr){
		editUpdateList(cr.getModuleType(), cr.getId(), cr.getEntry(), false);
	}

	/**
	 * GET update/<since>/<type>/<id>[/<entry>]: {"updates":[{module_type,id,entry}...]} of this
	 * module since the given time (0 when null).
	 */
	public void getUpdateListForModule(ContentRequest cr, Long since, DataListener listener){
		get("update/"+(since == null ? 0L : since)+"/"+modulePath(cr), cr.getId(), listener);
	}

	/**
	 * Downloads the module even if a local copy exists, saves it (not for online modules), clears
	 * its update flags and hands it on. Download errors (ResourceNotFoundException for a deleted
	 * entry, ClientVersionTooOldException, IOException) are passed on unchanged.
	 */
	public void simpleUpdate(final ContentRequest cr, final DataListener listener){
		get(modulePath(cr), cr.getId(), new DataListener() {
			@Override
			public void onDataLoaded(String id, String data) {
				finishUpdate(cr, data, listener);
			}

			@Override
			public void onException(String id, Exception e) {
				listener.onException(id, e);
			}
		});
	}

	/**
	 * Like simpleUpdate, but a module that lists entries (an array under its module type's key)
	 * has those loaded first, so they exist locally before the module is saved and announced.
	 */
	public void updateModule(final ContentRequest cr, final DataListener listener){
		get(modulePath(cr), cr.getId(), new DataListener() {
			@Override
			public void onDataLoaded(String id, final String data) {
				Object entries;
				try {
					entries = new JSONParser().parse(data).get(cr.getModuleType());
				} catch (JSONParserException e) {
					listener.onException(id, e);
					return;
				}
				if (entries instanceof JSArray){
					loadEntries((JSArray) entries, new DataListener() {
						@Override
						public void onDataLoaded(String id, String ignored) {
							finishUpdate(cr, data, listener);
						}

						@Override
						public void onException(String id, Exception e) {
							listener.onException(cr.getId(), e);
						}
					});
				}else{
					finishUpdate(cr, data, listener);
				}
			}

			@Override
			public void onException(String id, Exception e) {
				listener.onException(id, e);
			}
		});
	}

	/**
	 * Downloads and saves the manifest and drops every "manifest" item from the update list.
	 */
	public void updateManifest(final DataListener listener){
		get("manifest", "manifest", new DataListener() {
			@Override
			public void onDataLoaded(String id, String data) {
				try {
					mLocalDataProvider.saveManifest(data);
				} catch (IOException e) {
					listener.onException(id, e);
					return;
				}
				editUpdateList("manifest", null, null, true);
				listener.onDataLoaded(id, data);
			}

			@Override
			public void onException(String id, Exception e) {
				listener.onException(id, e);
			}
		});
	}

	/**
	 * GET ads: {"effect":...,"ads":[...]}, saved as ads.dat. Offline or when the download fails,
	 * the saved copy is used; without one the listener gets the local exception.
	 */
	public void loadAds(final DataListener listener){
		if (!isOnline()){
			loadLocalAds(listener);
			return;
		}
		get("ads", "ads", new DataListener() {
			@Override
			public void onDataLoaded(String id, String data) {
				mLocalDataProvider.saveAds(data);
				listener.onDataLoaded("ads", data);
			}

			@Override
			public void onException(String id, Exception e) {
				loadLocalAds(listener);
			}
		});
	}

	/**
	 * Deletes every local file that the server's full content list does not name and reports the
	 * deleted absolute paths (List<String>) to onFinished.
	 */
	public void removeUnusedData(final UpdateLogic.FinishedListener listener){
		loadFullContent(new DataListener() {
			@Override
			public void onDataLoaded(String id, String data) {
				Object content;
				try {
					content = new JSONParser().parse(data).get("content");
				} catch (JSONParserException e) {
					listener.onException(e);
					return;
				}
				if (content instanceof JSArray){
					listener.onFinished(removeUnusedData((JSArray) content));
				}else{
					// Without a list nothing is deleted; an empty list would delete everything.
					listener.onException(new Exception("fullcontent has no content list"));
				}
			}

			@Override
			public void onException(String id, Exception e) {
				listener.onException(e);
			}
		});
	}

	/**
	 * Aborts a running full-content download; FileDownloader then reports a
	 * DownloadCanceledException. Does nothing when none runs.
	 */
	public void abortFullContentDownload(){
		if (mFileDownloader != null){
			mFileDownloader.abort();
			mFileDownloader = null;
		}
	}

	/**
	 * GET fullcontent/zip into the cache dir (FileDownloader resumes a partial file), then extracts
	 * it into the files dir off the UI thread and deletes it. onRequestFinished arrives on the UI
	 * thread after the extraction; progress and errors are passed on as FileDownloader gives them.
	 */
	public void loadFullContentZip(final FileDownloader.FileRequestListener listener){
		File zip = new File(mContext.getCacheDir(), "fullcontent.zip");
		mFileDownloader = new FileDownloader(new FileDownloader.FileRequestListener() {
			@Override
			public void onRequestFinished(final File file, final long size) {
				new AsyncTask<Void, Void, Exception>() {
					@Override
					protected Exception doInBackground(Void... params) {
						try {
							unzip(file, new File(mLocalDataProvider.getFilesDirWithSeperator()));
							return null;
						} catch (IOException e) {
							return e;
						} finally {
							// A file left behind would be resumed, i.e. appended to, next time.
							file.delete();
						}
					}

					@Override
					protected void onPostExecute(Exception e) {
						if (e == null){
							listener.onRequestFinished(file, size);
						}else{
							listener.handleException(e);
						}
					}
				}.execute();
			}

			@Override
			public void handleException(Exception e) {
				listener.handleException(e);
			}

			@Override
			public void onProgress(Float progress) {
				listener.onProgress(progress);
			}
		}, userAgentProvider);
		mFileDownloader.execute(new String[]{baseURI+"fullcontent/zip?api_key="+api_key, zip.getAbsolutePath()});
	}

	/**
	 * Writes every entry of zip below folder. Entries that would end up outside folder (e.g.
	 * "../x") are skipped.
	 */
	private static void unzip(File zip, File folder) throws IOException {
		String base = folder.getCanonicalPath()+File.separator;
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)));
		try {
			ZipEntry entry;
			byte[] buffer = new byte[4096];
			while ((entry = zis.getNextEntry()) != null){
				File target = new File(folder, entry.getName()).getCanonicalFile();
				if (!target.getPath().startsWith(base)){
					continue;
				}
				if (entry.isDirectory()){
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(target));
				int length;
				while ((length = zis.read(buffer)) > 0){
					bos.write(buffer, 0, length);
				}
				bos.close();
			}
		} finally {
			zis.close();
		}
	}

	/**
	 * GET baseURI + path + "?api_key=...", answered with the given id.
	 */
	private void get(String path, final String id, final DataListener listener){
		HTTPSClient client = new HTTPSClient(new HTTPSClient.HTTPSRequestListener() {
			@Override
			public void onRequestFinished(String data) {
				listener.onDataLoaded(id, data);
			}

			@Override
			public void handleException(Exception e) {
				listener.onException(id, e);
			}
		}, userAgentProvider);
		client.execute(new String[]{baseURI+path+"?api_key="+api_key});
	}

	/**
	 * "<type>/<id>" or "<type>/<id>/<entry>", as RESTDataProvider builds module URLs.
	 */
	private static String modulePath(ContentRequest cr){
		String path = cr.getModuleType()+"/"+cr.getId();
		if (cr.getEntry() != null){
			path += "/"+cr.getEntry();
		}
		return path;
	}

	/**
	 * Saves a downloaded module (not an online one), clears what isNew matches for it, then
	 * announces it.
	 */
	private void finishUpdate(ContentRequest cr, String data, DataListener listener){
		if (!cr.isOnlineModule()){
			try {
				mLocalDataProvider.saveModule(cr.getModuleType(), cr.getId(), cr.getEntry(), data);
			} catch (IOException e) {
				listener.onException(cr.getId(), e);
				return;
			}
		}
		editUpdateList(cr.getModuleType(), cr.getId(), cr.getEntry(), true);
		listener.onDataLoaded(cr.getId(), data);
	}

	private void loadLocalAds(DataListener listener){
		String data;
		try {
			data = mLocalDataProvider.loadAds();
		} catch (IOException e) {
			listener.onException("ads", e);
			return;
		}
		listener.onDataLoaded("ads", data);
	}

	/**
	 * The local update list, or null when it is missing or unreadable.
	 */
	private JSObject readUpdateFile(){
		try {
			return new JSONParser().parse(mLocalDataProvider.readFile("updates"));
		} catch (IOException e) {
		} catch (JSONParserException e) {
		}
		return null;
	}

	/**
	 * Removes the matching items (remove) or strips their entry (!remove), then saves the list.
	 * A missing or unreadable list is left alone.
	 */
	private void editUpdateList(String module_type, String id, String entry, boolean remove){
		JSObject updateObj = readUpdateFile();
		if (updateObj == null || !(updateObj.get("updates") instanceof JSArray)){
			return;
		}
		JSArray list = (JSArray) updateObj.get("updates");
		for (int i=0;i<list.size();i++){
			if (list.get(i) instanceof JSObject && matches((JSObject) list.get(i), module_type, id, entry)){
				if (remove){
					list.remove(i);
					i--;
				}else{
					((JSObject) list.get(i)).put("entry", null);
				}
			}
		}
		try {
			mLocalDataProvider.saveFile("updates", updateObj.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Null-safe: the type must be equal; id null matches any id, entry null any entry.
	 */
	private static boolean matches(JSObject item, String module_type, String id, String entry){
		return same(item.get("module_type"), module_type)
				&& (id == null || same(item.get("id"), id))
				&& (entry == null || same(item.get("entry"), entry));
	}

	private static boolean same(Object value, String s){
		return value == null ? s == null : value.toString().equals(s);
	}
}
