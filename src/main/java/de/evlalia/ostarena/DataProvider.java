package de.evlalia.ostarena;

import android.graphics.Bitmap;

import de.priratra.json.JSArray;

import java.util.List;

/**
 * Source of the app's manifest, themes, layouts, content modules, images and maps. Every request
 * is answered by exactly one callback; id is the requested id or module id, data the JSON text.
 */
public interface DataProvider {

	public interface DataListener {
		public void onDataLoaded(String id, String data);
		public void onException(String id, Exception e);
	}

	public interface OnImageLoadedListener {
		public void onImageLoaded(Bitmap image);
		public void onException(Exception e);
	}

	public void loadManifest(DataListener listener);
	public void loadTheme(String id, DataListener listener);
	public void loadLayout(String id, DataListener listener);
	public void loadModule(ContentRequest cr, DataListener listener);
	public void loadImage(String id, OnImageLoadedListener listener);
	public void loadMap(String id, OnImageLoadedListener listener);
	/**
	 * Deletes every local file that usedData does not list and returns the deleted paths.
	 */
	public List<String> removeUnusedData(JSArray usedData);
}
