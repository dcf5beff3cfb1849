/*
 * Supplies app content (manifest, themes, layouts and other modules, images, maps and update
 * lists) from a local store or from HTTPS requests to baseURI, each carrying the api_key as a
 * query parameter. Results arrive asynchronously through listener callbacks rather than return
 * values. Concurrent requests for the manifest or for the same module are coalesced: the first
 * caller starts the load, later callers are queued in pending_manifests or pending_modules, and
 * every queued listener is notified before the queue is cleared. A locally stored "updates" JSON
 * file, merged by getUpdates, decides which modules are re-downloaded, and entries are pruned from
 * it as modules arrive.
 */
package de.evlalia.ostarena;

import android.content.Context;
import android.graphics.Bitmap;

import de.priratra.json.JSArray;
import de.priratra.json.JSONParser;
import de.priratra.json.JSONParserException;
import de.priratra.json.JSObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RESTDataProvider implements DataProvider {
	public static final String TAG = "RESTDataProvider";
	private Context mContext;
	protected String baseURI;
	protected String api_key;
	protected UserAgentProvider userAgentProvider;
	protected LocalDataProvider mLocalDataProvider;
	
	/**
	 * Listeners waiting for the manifest. A non-empty list means a load is already running, so new
	 * callers only join the queue.
	 */
	private ArrayList<DataListener> pending_manifests;
	/**
	 * Listeners waiting per content request. Coalescing depends on how ContentRequest compares as
	 * a HashMap key. An entry is removed when its load finishes, so the next request for the same
	 * key starts a fresh load.
	 */
	private HashMap<ContentRequest,ArrayList<DataListener>> pending_modules;

	/**
	 * The trailing slash is added so URLs can be built by plain concatenation. For example,
	 * "host/api" becomes "host/api/", and a manifest request becomes
	 * "host/api/manifest?api_key=...".
	 */
	public RESTDataProvider(String baseURI, String api_key, Context context, LocalDataProvider localDataProvider){
		if (!baseURI.endsWith("/")){
			baseURI+="/";
		}
		this.mContext = context;
		this.baseURI = baseURI;
		this.api_key = api_key;
		this.userAgentProvider = new UserAgentProvider(context);
		this.mLocalDataProvider = localDataProvider;
		
		pending_manifests = new ArrayList<DataProvider.DataListener>();
		pending_modules = new HashMap<ContentRequest, ArrayList<DataListener>>();
	}
	
	/**
	 * Returns true when an entry with this module_type and id is in the local "updates" list. It
	 * also returns true when that file can't be read or parsed, so without the file every module
	 * counts as new. It returns false only when the file parses and no entry matches.
	 */
	public boolean isNew(String module_type, String id){
		boolean result = true;
		try {
			String update = this.mLocalDataProvider.readFile("updates");
			JSObject updateObj = new JSONParser().parse(update);
			JSArray list = (JSArray) updateObj.get("updates");
			for (int i=0;i<list.size();i++){
				JSObject item = (JSObject) list.get(i);
				if (item.get("module_type").equals(module_type) && item.get("id").equals(id)){
					return result;
				}
			}
			return false;
		} catch (IOException e) {
			
		} catch (JSONParserException e) {
			
		}
		return result;
	}
	
	/**
	 * The file is read, changed and written back whole. Read, parse and write errors are only
	 * printed, and the list is left unchanged.
	 */
	private void removeModuleFromUpdateList(String module_type, String id){
		try {
			String data = this.mLocalDataProvider.readFile("updates");
			JSObject updateObj = new JSONParser().parse(data);
			JSArray list = (JSArray) updateObj.get("updates");
			for (int i=0;i<list.size();i++){
				JSObject item = (JSObject) list.get(i);
				if (item.get("module_type").equals(module_type) && item.get("id").equals(id)){
					// The i-- keeps the index on the element that slid into the removed slot, so
					// adjacent matching entries are also removed.
					list.remove(i);
					i--;
				}
			}
			updateObj.put("updates", list);
			this.mLocalDataProvider.saveFile("updates", updateObj.toString());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONParserException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Asks the server for updates since the stored "time" value and merges them into the local
	 * "updates" file before notifying the listener with the raw response.
	 */
	public void getUpdates(final DataListener listener){
		HTTPSClient client = new HTTPSClient(new HTTPSClient.HTTPSRequestListener() {
			@Override
			public void onRequestFinished(String data) {
				try {
					JSONParser parser = new JSONParser();
					final JSObject newUpdates = parser.parse(data);
					try {
						// The new entries are appended to the stored list without comparing them
						// against existing entries. The stored time is then replaced by the
						// server's time, so the next request starts from there.
						JSObject updateObj = parser.parse(mLocalDataProvider.readFile("updates"));
						JSArray listNew = (JSArray) newUpdates.get("updates");
						JSArray listOld = (JSArray) updateObj.get("updates");
						for (int i=0;i<listNew.size();i++){
							listOld.add(listNew.get(i));
						}
						updateObj.put("updates", listOld);
						updateObj.put("time", newUpdates.get("time"));
						mLocalDataProvider.saveFile("updates", updateObj.toString());
						listener.onDataLoaded("update", data);
					} catch (IOException e) {
						// There is no readable local file yet, so the server response becomes the
						// whole file.
						mLocalDataProvider.saveFile("updates", newUpdates.toString());
						listener.onDataLoaded("update", data);
					}
				} catch (IOException e) {
					handleException(e);
				} catch (JSONParserException e) {
					handleException(e);
				}
			}

			@Override
			public void handleException(Exception e) {
				listener.onException("update", e);
			}
		}, this.userAgentProvider);
		client.setConnectionTimeOut(3000);
		
		try {
			String update = mLocalDataProvider.readFile("updates");
			JSObject updateObj = new JSONParser().parse(update);
			// The request URL embeds the last stored time, for example "update/1234?api_key=...".
			// With no local file, the request asks from 0 instead. If the file exists but can't be
			// parsed, no request is made and the listener gets the exception.
			client.execute(new String[]{this.baseURI+"update/"+updateObj.get("time")+"?api_key="+this.api_key});
		} catch (IOException e) {
			client.execute(new String[]{this.baseURI+"update/0?api_key="+this.api_key});
		} catch (JSONParserException e) {
			listener.onException("error parsing update-file as json", e);
		}
		
	}
	
	/**
	 * Downloads the complete content listing with no local caching and passes the raw response to
	 * the listener under the id "fullcontent".
	 */
	public void loadFullContent(final DataListener listener){
		HTTPSClient client = new HTTPSClient(new HTTPSClient.HTTPSRequestListener() {
			@Override
			public void onRequestFinished(String data) {
				listener.onDataLoaded("fullcontent", data);
			}

			@Override
			public void handleException(Exception e) {
				listener.onException("fullcontent", e);
			}
		}, userAgentProvider);
		client.execute(new String[]{this.baseURI+"fullcontent?api_key="+this.api_key});
	}

	@Override
	public void loadManifest(final DataListener listener) {
		// Only the first caller triggers a load. Later callers are answered by the same load when
		// it completes.
		if (pending_manifests.size()>0){
			pending_manifests.add(listener);
		}else{
			pending_manifests.add(listener);
			// Local copy first. If it fails, the manifest is downloaded, saved and then delivered
			// to all queued listeners.
			mLocalDataProvider.loadManifest(new DataListener() {
				
				@Override
				public void onException(String id, Exception e) {
					HTTPSClient client = new HTTPSClient(new HTTPSClient.HTTPSRequestListener() {
						@Override
						public void onRequestFinished(String data) {
							try {
								// The manifest is saved before anyone is notified. If saving
								// throws, every queued listener gets the exception even though the
								// download succeeded.
								mLocalDataProvider.saveManifest(data);
								for (DataListener listener : pending_manifests){
									listener.onDataLoaded("manifest", data);
								}
								pending_manifests.clear();
							} catch (IOException e) {
								handleException(e);
							}
						}
		
						@Override
						public void handleException(Exception e) {
							for (DataListener listener : pending_manifests){
								listener.onException("manifest", e);
							}
							pending_manifests.clear();
						}
					}, userAgentProvider);
					client.execute(new String[]{baseURI+"manifest?api_key="+api_key});
				}
				
				@Override
				public void onDataLoaded(String id, String data) {
					for (DataListener l : pending_manifests){
						l.onDataLoaded(id, data);
					}
					pending_manifests.clear();
				}
			});
		}
	}

	@Override
	public void loadTheme(String id, DataListener listener) {
		ContentRequest contentRequest = new ContentRequest("theme", id);
		loadModule(contentRequest, listener);
	}

	@Override
	public void loadLayout(String id, DataListener listener) {
		ContentRequest contentRequest = new ContentRequest("layout", id);	
		loadModule(contentRequest, listener);
	}
	
	/**
	 * Loads the module behind each item's "action" and reports "entries" with empty data once max
	 * callbacks have arrived, whether they succeeded or failed. An item without an action counts
	 * as done at once through a direct call. For example, with 3 items, one without an action:
	 * that call makes counter 1, and the two module loads raise it to 3 and fire the listener.
	 */
	protected void loadEntries(JSArray list, final DataListener listener){
		final int max = list.size();
		DataListener dl = new DataListener(){
			private int counter = 0;
			
			@Override
			public void onDataLoaded(String id, String data) {
				counter++;
				if (counter>=max){
					listener.onDataLoaded("entries", "");
				}
			}

			@Override
			public void onException(String id, Exception e) {
				counter++;
				if (counter>=max){
					listener.onDataLoaded("entries", "");
				}
			}
		};
		// An empty list is answered immediately because no callback would ever reach max.
		if (list.size()<=0){
			listener.onDataLoaded("entries", "");
		}else{
			for (int i = 0; i<list.size();i++){
				final JSObject item = (JSObject) list.get(i);
				if (item != null){
					JSObject action = (JSObject) item.get("action");
					if (action != null){
						// The request is built from the action's module_type, ref_content and
						// entry. The "online" flag is applied only when present.
						ContentRequest cr = new ContentRequest((String) action.get("module_type"),(String) action.get("ref_content"),(String) action.get("entry"));
						if (action.get("online") != null){
							cr.setOnlineModule((Boolean) action.get("online"));
						}
						loadModule(cr, dl);
					}else{
						dl.onDataLoaded("foo", "bar");
					}
				}	
			}
		}
	}

	@Override
	public void loadModule(final ContentRequest cr, final DataListener listener) {
		if (this.pending_modules.get(cr)==null){
			this.pending_modules.put(cr, new ArrayList<DataListener>());
		}
		
		final ArrayList<DataListener> list = this.pending_modules.get(cr);
		if (list.size()>0){
			list.add(listener);
		}else{
			list.add(listener);
			
			// This reads and parses the local "updates" file on each uncoalesced load.
			final boolean isNew = isNew(cr.getModuleType(), cr.getId());
			if (!isNew && !cr.isOnlineModule()){
				// das Modul ist vorhanden...Daten aus lokaler Fileverwaltung verwenden
				mLocalDataProvider.loadModule(cr, new DataListener() {
					
					@Override
					public void onException(String id, Exception e) {
						// There is no local copy, so the module is downloaded, saved and delivered
						// to every queued listener.
						HTTPSClient client = new HTTPSClient(new HTTPSClient.HTTPSRequestListener() {
							@Override
							public void onRequestFinished(String data) {
								try {
									mLocalDataProvider.saveModule(cr.getModuleType(), cr.getId(), cr.getEntry(), data);
									if (list != null){
										for (DataListener l: list){
											l.onDataLoaded(cr.getId(), data);
										}
									}
									pending_modules.remove(cr);
								} catch (IOException e) {
									handleException(e);
								}
								
							}

							@Override
							public void handleException(Exception e) {
								for (DataListener l: list){
									l.onException(cr.getModuleType(), e);
								}
								pending_modules.remove(cr);
							}
						}, userAgentProvider);
						String contentID = cr.getId();
						if (cr.getEntry() != null){
							contentID+="/"+cr.getEntry();
						}
						// The URL has the form baseURI + type + "/" + id [+ "/" + entry] +
						// "?api_key=...". For example, type "layout", id "7" and entry "2" give
						// ".../layout/7/2?api_key=...".
						String executeString = baseURI+cr.getModuleType()+"/"+contentID+"?api_key="+api_key;
						client.execute(new String[]{executeString});
					}
					
					@Override
					public void onDataLoaded(String id, String data) {
						if (list != null){
							for (DataListener l: list){
								l.onDataLoaded(id, data);
							}
						}
						pending_modules.remove(cr);
					}
				});
			}else{
				// das Modul ist nicht vorhanden...Daten aus dem Netz besorgen
				HTTPSClient client = new HTTPSClient(new HTTPSClient.HTTPSRequestListener() {
					@Override
					public void onRequestFinished(final String data) {
						try {
							JSObject jsonData = new JSONParser().parse(data);
							// A response without a key named after the module type is a plain
							// module. A response with that key carries a list of entries whose own
							// modules are loaded before the listeners are told.
							if (jsonData.get(cr.getModuleType()) == null){
								// Online modules are never saved locally, but they are still
								// removed from the update list.
								if (!cr.isOnlineModule()){
									mLocalDataProvider.saveModule(cr.getModuleType(), cr.getId(), cr.getEntry(), data);
								}
								removeModuleFromUpdateList(cr.getModuleType(), cr.getId());
								if (list != null){
									for (DataListener l: list){
										l.onDataLoaded(cr.getId(), data);
									}
								}
								pending_modules.remove(cr);
							}else{
								// Hier gibt es entries...
								// also laden wir uns diese im Anschluss und zeigen dann erst die Info an, sonst gibt es probleme, da die Daten evtl. noch nicht del sind
								JSArray entryList = (JSArray) jsonData.get(cr.getModuleType());
								loadEntries(entryList, new DataListener() {
									@Override
									public void onDataLoaded(String id, String ignored) {
										try {
											if (!cr.isOnlineModule()){
												// The outer response data is saved and delivered.
												// The empty string from loadEntries is ignored.
												mLocalDataProvider.saveModule(cr.getModuleType(), cr.getId(), cr.getEntry(), data);
											}
											removeModuleFromUpdateList(cr.getModuleType(), cr.getId());
											if (list != null){
												for (DataListener l: list){
													l.onDataLoaded(cr.getId(), data);
												}
											}
											pending_modules.remove(cr);
										} catch (IOException e) {
											handleException(e);
										}
									}
									
									@Override
									public void onException(String id, Exception e) {
										handleException(e);
									}
								});
							}
						} catch (IOException e) {
							handleException(e);
						} catch (JSONParserException e) {
							handleException(e);
						}
					}
	
					// A failed download falls back to any local copy. Only if that also fails does
					// every caller waiting for the load get the exception.
					@Override
					public void handleException(Exception e) {
						// hier Fallback, wenn es zu einem Fehler rund um den Download gekommen ist
						// dann holen wir uns wenigstens dann die Daten aus der DB. --> Falls das Modul bereits mal lokal vorhanden war, kommt es nur zu keinem Misserfolg ;)
						mLocalDataProvider.loadModule(cr, new DataListener() {
							
							@Override
							public void onException(String id, Exception e) {
								for (DataListener l: list){
									l.onException("error", e);
								}
								pending_modules.remove(cr);
							}
							
							@Override
							public void onDataLoaded(String id, String data) {
								if (list != null){
									for (DataListener l: list){
										l.onDataLoaded(id, data);
									}
								}
								pending_modules.remove(cr);
							}
						});
					}
				}, userAgentProvider);
				String contentID = cr.getId();
				if (cr.getEntry() != null){
					contentID+="/"+cr.getEntry();
				}
				String executeString = baseURI+cr.getModuleType()+"/"+contentID+"?api_key="+api_key;
				client.execute(new String[]{executeString});
			}
		}
	}	
	
	@Override
	public void loadImage(final String id, final OnImageLoadedListener listener){
		
		if (id == null){
			listener.onException(new Exception("id of image is null!"));
		}else{
			mLocalDataProvider.loadImage(id, new OnImageLoadedListener() {
				
				@Override
				public void onImageLoaded(Bitmap image) {
					listener.onImageLoaded(image);
				}
				
				@Override
				public void onException(Exception e) {
					HTTPSImageClient client = new HTTPSImageClient(new HTTPSImageClient.HTTPSImageRequestListener() {
						@Override
						public void onImageRequestFinished(Bitmap bmp) {
							try {
								mLocalDataProvider.saveImage(id, bmp);
								listener.onImageLoaded(bmp);
							} catch (Exception e) {
								handleException(e);
							}
						}
			
						@Override
						public void handleException(Exception e) {
							listener.onException(e);
						}
					}, userAgentProvider);
					client.execute(new String[]{baseURI+"image/"+id+"?api_key="+api_key});
				}
			});
		}
	}
	
	@Override
	public void loadMap(final String id, final OnImageLoadedListener listener){
		// Follows the same local-then-download pattern as loadImage, under "map/<id>", but without
		// the null-id check.
		mLocalDataProvider.loadMap(id, new OnImageLoadedListener() {
			
			@Override
			public void onImageLoaded(Bitmap image) {
				listener.onImageLoaded(image);
			}
			
			@Override
			public void onException(Exception e) {
				HTTPSImageClient client = new HTTPSImageClient(new HTTPSImageClient.HTTPSImageRequestListener() {
					@Override
					public void onImageRequestFinished(Bitmap bmp) {
						try {
							mLocalDataProvider.saveMap(id, bmp);
							listener.onImageLoaded(bmp);
						} catch (Exception e) {
							handleException(e);
						}
					}
	
					@Override
					public void handleException(Exception e) {
						listener.onException(e);
					}
				}, userAgentProvider);
				client.execute(new String[]{baseURI+"map/"+id+"?api_key="+api_key});
			}
		});
	}
	
	/**
	 * Downloads the full content listing and hands its "content" array to
	 * removeUnusedData(JSArray), which lets the local store delete what is not listed. Download
	 * failures are ignored, and parse errors are only printed.
	 */
	public void removeUnusedData(){
		loadFullContent(new DataListener(){

			@Override
			public void onDataLoaded(String id, String data) {
				try {
					JSObject dataObj;
					JSONParser parser = new JSONParser();
					dataObj = parser.parse(data);
					JSArray list = (JSArray) dataObj.get("content");
					removeUnusedData(list);
				} catch (JSONParserException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onException(String id, Exception e) {
				
			}
			
		});
	}
	
	@Override
	public List<String> removeUnusedData(JSArray usedData){
		return mLocalDataProvider.removeUnusedData(usedData);
	}
}
