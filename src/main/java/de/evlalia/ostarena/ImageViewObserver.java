package de.evlalia.ostarena;

import android.graphics.Rect;
import android.view.View;

import java.util.ArrayList;

/**
 * Tracks registered image views and starts loads only for those currently on screen.
 */
public class ImageViewObserver {
	private ArrayList<CustomImageView> imageviews=new ArrayList<CustomImageView>();
	private ImageHunter imgHunter;
	
	public ImageViewObserver(ImageHunter imgHunter){
		this.imgHunter=imgHunter;
	}
	public void registerImageView(CustomImageView imageView){
		imageviews.add(imageView);
	}
	public void unregisterImageView(CustomImageView imageView){
		imageviews.remove(imageView);
	}
	/**
	 * reset forgets all views; abortLoading keeps them, so loadVisibleImages can start them again.
	 */
	public void reset(){
		// Cancel all image requests
		imgHunter.cancelAll();
		imageviews.clear();
	}
	public void abortLoading(){
		// Cancel all image requests
		imgHunter.cancelAll();
	}
	/**
     * This method retrieves an image from cache and tries to load it asynchronously.
     * @param id the resource of the image
     * @param listener receives the loaded image or the error
     */
    public void loadImage (String id, ImageHunter.ImageLoadListener listener){
		imgHunter.loadImage(id, listener);
	}
	/**
     * This method retrieves an image from cache and tries to load it asynchronously.
     * @param iv the Imageview for which images should be loaded
     */
    public void loadImageToView (CustomImageView iv){
		imgHunter.loadImageToView(iv);
	}
	/**
	 * This method loads images to all visible imageviews that are marked as loading and drops those with errors
	 * @param container the view whose hit rectangle is used for the visibility check
	 */
	public void loadVisibleImages(View container){
		ArrayList<CustomImageView> to_remove=new ArrayList<CustomImageView>();
		for(CustomImageView iv:imageviews){
			// The container's hit rect is passed in, and getLocalVisibleRect replaces it with the
			// view's visible part.
			Rect bounds=new Rect();
			container.getHitRect(bounds);
			if(iv.getLocalVisibleRect(bounds)&&iv.isShown()&&iv.isLoading()&&!iv.isError()){
				imgHunter.loadImageToView(iv);
			}
			if(iv.isError()){
				to_remove.add(iv);
			}
		}
		// Views are removed after the loop; removing inside it would throw
		// ConcurrentModificationException.
		for(CustomImageView iv:to_remove){
			unregisterImageView(iv);
		}
	}
}
