package de.evlalia.ostarena;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.support.v4.util.LruCache;

import de.priratra.json.JSONParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Service that loads all images from the Internet and caches them in RAM and the external memory for further use
 */
public class ImageHunter {
    // get the size of available memory for the app
    private static final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
    // use 1/8th of the available memory for this memory cache
    private static final int LRU_CACHE_SIZE = maxMemory / 8;
    // use 25 MB of free space for disk cache
    private static final int DISK_LRU_CACHE_SIZE = 1024 * 1024 * 25;
    private LruCache mLruCache;
    private LruCache mMapLruCache;
    private PersistentImageStorage mBitmapStorage;
    private PersistentImageStorage mMapBitmapStorage;
    private MainActivity activity;
    private DiskLruImageCache diskCache;
    private String resturl;
    private String api_key;
    private ArrayList<ImageHuntTask> pending_tasks=new ArrayList();
    private ThreadPoolExecutor blockingThreadPoolExecutor;
    public ImageHunter(MainActivity activity, String REST_URL, String api_key){
    	// With an unbounded queue the pool stays at 10 threads. Rejected tasks are queued again,
    	// blocking the caller, instead of being dropped.
    	blockingThreadPoolExecutor = new ThreadPoolExecutor(10, 128, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new RejectedExecutionHandler(){
			@Override
		    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
		        try {
		            executor.getQueue().put(r);
		        } catch (InterruptedException e) {
		            // An interrupt during requeueing surfaces as an unchecked exception to the
		            // submitting caller.
		            throw new RuntimeException("Interrupted while submitting task", e);
		        }
		    }
		});
    	this.activity=activity;
    	// Setup LRU cache
    	mMapLruCache = new LruCache<String, Bitmap>(LRU_CACHE_SIZE) {
			@Override
		    protected int sizeOf(String key, Bitmap bitmap) {
		        // The cache size will be measured in kilobytes rather than
		        // number of items.
		        return bitmap.getByteCount() / 1024;
		    }
		};
		mLruCache = new LruCache<String, Bitmap>(LRU_CACHE_SIZE) {
			@Override
		    protected int sizeOf(String key, Bitmap bitmap) {
		        // The cache size will be measured in kilobytes rather than
		        // number of items.
		        return bitmap.getByteCount() / 1024;
		    }
		};
		try {
			diskCache = new DiskLruImageCache ( activity.getApplicationContext(), DISK_LRU_CACHE_SIZE );
		} catch (IOException | JSONParserException e) {
		}
		// Setup persistent bitmap cache
		mBitmapStorage = new PersistentImageStorage(activity.getApplicationContext(), PersistentImageStorage.TYPE_IMAGE);
		mMapBitmapStorage = new PersistentImageStorage(activity.getApplicationContext(), PersistentImageStorage.TYPE_MAP);
		// Setup REST url
		resturl=(REST_URL.endsWith("/"))?REST_URL:REST_URL+"/";
		this.api_key=api_key;
    }
    public interface ImageLoadListener{
    	public void onImageLoaded(String resource, Bitmap bmp, ImageHuntTask task);
    	public void onError(String resource, Exception e, ImageHuntTask task);
    }
    /**
     * This method retrieves an image from cache and tries to load it directly to a view.
     * @param targetImageView the {@link CustomImageView} the image will be displayed in
     * @param onlineRequired are we loading images for an onlinemodule?
     * @return the {@link Bitmap} of the image, if it was successfully loaded, otherwise it returns <code>null</code>
     */
    public Bitmap tryLoadImageToViewBlocking(CustomImageView targetImageView, boolean onlineRequired) {
    	Size s=targetImageView.getDimensions();
    	String resource=targetImageView.getResource();
        String cacheStr=resource+s.getWidth()+"x"+s.getHeight();
        if(targetImageView.getCrop()!=null)
        	cacheStr=resource;
        Bitmap bmp=(Bitmap) mLruCache.get(cacheStr);
        if(bmp==null){
	        if(onlineRequired){
	        	// Get from disk cache
                bmp=(diskCache!=null)?diskCache.get(resource):null;
	        	if(bmp!=null){
					bmp=getResizedBitmapForImageView(bmp, targetImageView);
					mLruCache.put(cacheStr, bmp);
	        		return bmp;
	        	}
	        }else{
	        	// Get from bitmap storage
	        	if(targetImageView.getCrop()==null){
		        	bmp=(!targetImageView.isLocalImage())?mBitmapStorage.getSampled(resource, s):mBitmapStorage.getWithPathSampled(resource, s);
	        	}else{
	        		bmp=mBitmapStorage.get(resource);
	        	}
		        if(bmp!=null){
	        		if(targetImageView.getCrop()==null){
						bmp=getResizedBitmapForImageView(bmp, targetImageView);
					}
		    		mLruCache.put(cacheStr, bmp);
		    		return bmp;
		    	}
	        }
	        // Storage miss: null tells the caller to download.
	        bmp=null;
        }else{
        	// A memory hit is rescaled to the view when uncropped. Cropped images are reloaded in
        	// full from storage and replace the entry.
        	if(targetImageView.getCrop()==null){
	        	bmp=getResizedBitmapForImageView(bmp, targetImageView);
	        }else{
        		bmp=mBitmapStorage.get(resource);
	        }
        	if(bmp!=null)
        		mLruCache.put(cacheStr, bmp);
        }
        return bmp;
    }
    public Bitmap getResizedBitmapForImageView(Bitmap bm, CustomImageView iv){
		// Scales only when the view is smaller in both dimensions; WRAP_CONTENT and MATCH_PARENT
		// sizes (negative) leave the bitmap as is. The larger ratio keeps both sides at least view
		// size. Example: view 200x100, bitmap 800x200, ratios 0.25 and 0.5, result 400x100.
		if(iv.getCrop()==null&&bm!=null&&iv!=null){
			Size imgSize = iv.getDimensions(); // Raw height and width of image
			if (imgSize.getHeight() >= 0 && imgSize.getWidth() >= 0 && imgSize.getHeight() < bm.getHeight() && imgSize.getWidth() < bm.getWidth()) {
				int width = bm.getWidth();
				int height = bm.getHeight();
				if(width>0&&height>0){
					float scaleWidth = (float) imgSize.getWidth() / width;
					float scaleHeight = (float) imgSize.getHeight() / height;
					float scaleFactor=(scaleWidth>scaleHeight)?scaleWidth:scaleHeight;
					if(scaleFactor!=0){
						// CREATE A MATRIX FOR THE MANIPULATION
						Matrix matrix = new Matrix();
						// RESIZE THE BIT MAP
						matrix.postScale(scaleFactor, scaleFactor);
		
						// "RECREATE" THE NEW BITMAP
						bm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
					}
				}
			}
		}
		return bm;
	}
    /**
     * This method retrieves an image from cache and tries to load it asynchronously to a view.
     * @param targetImageView the {@link CustomImageView} the image will be displayed in
     */
    public void loadImageToView(final CustomImageView targetImageView) {
    	final String resource=targetImageView.getResource();
    	boolean onlineRequired=false;
		// The online flag comes from the open request; with no request the offline path is used.
		OpenRequest or=activity.getCurrentOpenRequest();
        if(or!=null){
        	onlineRequired=or.isOnlineRequired();
        }
    	
    	if(resource!=null){
    		ImageHuntTask task=new ImageHuntTask(resturl, api_key, mLruCache, diskCache, mBitmapStorage, targetImageView, onlineRequired, true, 
    				new ImageLoadListener(){
						public void onImageLoaded(String resource, Bitmap bmp, ImageHuntTask task) {
							// A view given another resource meanwhile waits for that one's task.
							if(bmp!=null&&!task.isCancelled()&&targetImageView!=null&&resource.equals(targetImageView.getResource())){
								targetImageView.setImageBitmap(bmp);
							}
							// The last finishing load saves the disk journal; errors only drop the
							// task.
							pending_tasks.remove(task);
			            	if(pending_tasks.size()==0&&diskCache!=null){
			            		diskCache.saveJournal();
			            	}
						}
						@Override
						public void onError(String resource, Exception e, ImageHuntTask task) {
							e.printStackTrace();
							pending_tasks.remove(task);
						}
				});
    		
        	// A second request for a view that already has a queued task for the same resource
        	// equals it and is dropped.
        	if(!pending_tasks.contains(task)){
        		pending_tasks.add(task);
        		task.executeOnExecutor(blockingThreadPoolExecutor, resource);
        	}
    	}
    }
    /**
     * This method retrieves an image from cache, otherwise loads it asynchronously, and passes it to the listener.
     * @param targetImageView the {@link CustomImageView} the image will be displayed in
     * @param listener receives the loaded image or the error
     */
    public void loadImage(final CustomImageView targetImageView, final ImageLoadListener listener) {
    	final String resource=targetImageView.getResource();
    	if(resource!=null){
        	boolean onlineRequired=false;
    		OpenRequest or=activity.getCurrentOpenRequest();
            if(or!=null){
            	onlineRequired=or.isOnlineRequired();
            }
            // This synchronous check always uses the offline path. The task below uses the
            // request's real flag.
            Bitmap bmp=tryLoadImageToViewBlocking(targetImageView, false);
        	if(bmp!=null){
        		// A cache hit passes a null task.
        		listener.onImageLoaded(resource, bmp, null);
        	}else{
        		ImageHuntTask task=new ImageHuntTask(resturl, api_key, mLruCache, diskCache, mBitmapStorage, targetImageView, onlineRequired, false,
        			new ImageLoadListener(){
    					public void onImageLoaded(String resource, Bitmap bmp, ImageHuntTask task) {
    						listener.onImageLoaded(resource, bmp, task);
        					pending_tasks.remove(task);
			            	if(pending_tasks.size()==0&&diskCache!=null){
			            		diskCache.saveJournal();
			            	}
    					}
    					@Override
    					public void onError(String resource, Exception e, ImageHuntTask task) {
    						listener.onError(resource, e, task);
    						pending_tasks.remove(task);
    					}
            	});
        		pending_tasks.add(task);
        		// Runs on AsyncTask's default executor, with no duplicate check.
        		task.execute(resource);
        	}
    	}
    }
    /**
     * This method retrieves an image from cache and tries to load it asynchronously.
     * @param resource the resource of the image
     * @param listener receives the loaded image or the error
     */
    public void loadImage(String resource, final ImageLoadListener listener) {
    	if(resource!=null){
    		// No view: the task creates its own, loads through the offline path and does not
    		// resize.
    		ImageHuntTask task=new ImageHuntTask(resturl, api_key, mLruCache, diskCache, mBitmapStorage, null, false, false,
    	    		new ImageLoadListener(){
						public void onImageLoaded(String resource, Bitmap bmp, ImageHuntTask task) {
							listener.onImageLoaded(resource, bmp, task);
		            		pending_tasks.remove(task);
			            	if(pending_tasks.size()==0&&diskCache!=null){
			            		diskCache.saveJournal();
			            	}
						}
						@Override
						public void onError(String resource, Exception e, ImageHuntTask task) {
							listener.onError(resource, e, task);
							pending_tasks.remove(task);
						}
    	    });
    		pending_tasks.add(task);
        	task.execute(resource);
    	}
    }
    
    /**
     * Cancelled AsyncTasks skip onPostExecute, so their listeners never fire. The list is then
     * emptied.
     */
    public void cancelAll(){
    	for(ImageHuntTask task:pending_tasks){
    		task.cancel(true);
    	}
		pending_tasks.clear();
    }

}
