package de.evlalia.ostarena;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.support.v4.util.LruCache;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Loads one image off the UI thread: memory cache first, then the disk cache (online) or
 * persistent storage (offline), then a download. The result goes to the listener on the UI thread.
 */
public class ImageHuntTask extends AsyncTask<String, Void, Bitmap> {
		
		private boolean onlineRequired=false;
		private String resturl;
		private String api_key;
		private CustomImageView mImageView;
		private String mCrop=null;
		private boolean mIsLocalImage=false;
		private Size mDimensions=null;
		private ImageHunter.ImageLoadListener listener;
		private DiskLruImageCache mDiskCache;
		private LruCache mLruCache;
		private int width;
		private int height;
		private PersistentImageStorage mBitmapStorage;
		private boolean mResize=false;
		private String mResource=null;
		private Exception mError=null;
		/**
		 * A null view is replaced by a new, unmeasured view, so width and height read 0. Crop,
		 * local flag, dimensions and resource are read here so the background thread works from
		 * these stored values. A task without a view takes its resource from execute.
		 */
		public ImageHuntTask(String resturl, String api_key, LruCache lruCache, DiskLruImageCache diskCache, PersistentImageStorage bmpStorage, CustomImageView iv, boolean online_required, boolean resize, ImageHunter.ImageLoadListener listener){
			if(iv==null){
				iv=new CustomImageView(bmpStorage.getContext());
			}
			width=iv.getMeasuredWidth();
			height=iv.getMeasuredHeight();
			mResize=resize;
			mLruCache=lruCache;
			mDiskCache=diskCache;
			mBitmapStorage=bmpStorage;
			mImageView=iv;
			mCrop=mImageView.getCrop();
			mIsLocalImage=mImageView.isLocalImage();
			mDimensions=mImageView.getDimensions();
			mResource=mImageView.getResource();
			onlineRequired=online_required;
			this.listener=listener;
			this.resturl=resturl;
			this.api_key=api_key;
	}
		public CustomImageView getImageView(){
			return mImageView;
		}
		@Override
		public boolean equals(Object o){
			// Tasks count as equal when they target the same view with the same resource.
			// ImageHunter relies on this in pending_tasks.contains, so a view gets at most one
			// queued task per resource.
			return (o!=null && o instanceof ImageHuntTask)?mImageView.equals(((ImageHuntTask)o).mImageView)&&TextUtils.equals(mResource, ((ImageHuntTask)o).mResource):false;
		}
		  /**
	     * The system calls this to perform work in a worker thread and
	     * delivers it the parameters given to AsyncTask.execute()
	     */
	    protected Bitmap doInBackground(String... params) {
	        String resource = params[0];
	        mResource=resource;
	        Bitmap bmp=null;
	        // A blank resource returns null without touching any cache or the network.
	        if(resource.trim().length()==0){
	        	return bmp;
	        }
	        Size s=(mImageView!=null)?mDimensions:new Size(0, 0);
	        // Key example: "a.jpg" at 200x100 gives "a.jpg200x100". Cropped images are keyed by
	        // the resource alone and sampled at 0x0 further down.
	        String cacheStr=resource+s.getWidth()+"x"+s.getHeight();
	        if(mCrop!=null){
	        	cacheStr=resource;
	        	s=new Size(0,0);
	        }
	        bmp=(Bitmap) mLruCache.get(cacheStr);
	        if(bmp==null){
	        	if(onlineRequired){
		        	// Get from disk cache
		            bmp=(mDiskCache!=null)?mDiskCache.get(resource):null;
		        	if(bmp!=null){
		        		if(mImageView!=null){
		        			bmp=getResizedBitmapForImageView(bmp, mImageView);
		        		}
		        		mLruCache.put(cacheStr, bmp);
		        		return bmp;
		        	}
		        }else{
		        	// Get from bitmap storage
		        	if(mCrop==null){
			        	bmp=(!mIsLocalImage&&mImageView!=null)?mBitmapStorage.getSampled(resource, mDimensions):mBitmapStorage.getWithPathSampled(resource, mDimensions);
		        	}else{
		        		bmp=mBitmapStorage.get(resource);
		        	}
			        if(bmp!=null){
			        	if(mImageView!=null){
		        			bmp=getResizedBitmapForImageView(bmp, mImageView);
		        		}
		        		mLruCache.put(cacheStr, bmp);
		        		return bmp;
		        	}
		        }
		        // Download image from internet
		        String image_url=resource;
		        HttpsURLConnection httpsURLConnection=null;
				try {
					String image_or_map="image/";
					if(mImageView!=null){
						image_or_map=(mImageView instanceof Map)?"map/":"image/";
					}
					// Relative names become resturl + "image/" or "map/" + name + "?api_key=...".
					// Anything starting with "http" is used as is.
					if(!image_url.startsWith("http")){
						image_url = resturl+image_or_map+image_url+"?api_key="+api_key;
					}
					// Open connection
					URL url = new URL(image_url);
				    httpsURLConnection = (HttpsURLConnection) url.openConnection();
					httpsURLConnection.setRequestMethod("GET");
					httpsURLConnection.setUseCaches(false);
					httpsURLConnection.setConnectTimeout(3000);
					int responseCode = httpsURLConnection.getResponseCode();
					if(responseCode==HttpURLConnection.HTTP_OK) {
						InputStream in = httpsURLConnection.getInputStream();
						bmp = BitmapFactory.decodeStream(in);
						in.close();
						// In the offline case the full bitmap is stored, then read back sampled,
						// so the result matches what a later storage hit returns.
						if(onlineRequired){
			        		if(mDiskCache!=null){
			        			mDiskCache.put(resource, bmp);
			        		}
			        	}else{
			        		if(bmp!=null){
			        			mBitmapStorage.put(resource, bmp);
			        		}
			        		if(mCrop==null){
					        	bmp=(!mIsLocalImage)?mBitmapStorage.getSampled(resource, s):mBitmapStorage.getWithPathSampled(resource, s);
					        }else{
					        	bmp=mBitmapStorage.get(resource);
					        }
			        	}
						bmp=getResizedBitmapForImageView(bmp, mImageView);
						if(bmp!=null){
			        		mLruCache.put(cacheStr, bmp);
			        	}
					} else if(responseCode == HttpURLConnection.HTTP_CONFLICT) {
						mError=new ClientVersionTooOldException();
					} else {
				        // error
						mError=new ResourceNotFoundException(image_url);
					}
		        } catch (MalformedURLException e) {
		        	mError=e;
		        } catch (IOException e) {
		        	mError=e;
				} catch (Exception e) {
					mError=e;
				} finally {
					if(httpsURLConnection!=null){
						httpsURLConnection.disconnect();
					}
				}
	        }else{
	        	if(mImageView!=null){
	    			bmp=getResizedBitmapForImageView(bmp, mImageView);
	    		}
	        }
			return bmp;
	    }
	    /**
	     * The bounds pass must finish within the 16 KB mark, or reset() fails with IOException.
	     * Without mark support or mResize, the image is decoded at full size.
	     */
	    public Bitmap decodeSampledBitmapFromInputStream(InputStream is, int reqWidth, int reqHeight) throws IOException {
	    	BufferedInputStream in = new BufferedInputStream(is, 16 * 1024);
	    	  	
	        // First decode with inJustDecodeBounds=true to check dimensions
	        final BitmapFactory.Options options = new BitmapFactory.Options();
	        if(in.markSupported()&&mResize){
		        in.mark(16*1024);
		        options.inDither = false;
		        options.inPurgeable = true;
		        options.inInputShareable = true;
		        options.inJustDecodeBounds = true;
		        BitmapFactory.decodeStream(in, null, options);
		
		        // Calculate inSampleSize
		        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		
		        // Decode bitmap with inSampleSize set
		        options.inJustDecodeBounds = false;
		        in.reset();
	        }
	        return BitmapFactory.decodeStream(in, null, options);
	    }

	    /**
	     * Example: 2000x1000 image, 300x200 requested. Halves are 1000x500; 500>200 and 1000>300
	     * give 2, 250>200 and 500>300 give 4, then 125>200 fails. Result 4 yields 500x250.
	     */
	    public static int calculateInSampleSize(
	            BitmapFactory.Options options, int reqWidth, int reqHeight) {
	        // Raw height and width of image
	        final int height = options.outHeight;
	        final int width = options.outWidth;
	        int inSampleSize = 1;
	
	        if (height > reqHeight || width > reqWidth) {
	
	            // Calculate ratios of height and width to requested height and width
	            final int halfHeight = height / 2;
	            final int halfWidth = width / 2;
	
	            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
	            // height and width larger than the requested height and width.
	            while ((halfHeight / inSampleSize) > reqHeight
	                    && (halfWidth / inSampleSize) > reqWidth) {
	                inSampleSize *= 2;
	            }
	        }
	
	        return inSampleSize;
	    }
		
		/**
		 * Returns the bitmap unchanged; scaling to the view happens in ImageHunter.
		 */
		public Bitmap getResizedBitmapForImageView(Bitmap bm, CustomImageView iv){
			return bm;
		}

		@Override
		protected void onPostExecute (Bitmap bitmap){
			super.onPostExecute(bitmap);
    		// Reports the requested resource: a failed download as an error only, a failed save of
    		// a downloaded image as an error and the image.
    		if(mError!=null){
    			listener.onError(mResource, mError, this);
    		}
    		if(mError==null||bitmap!=null){
    			listener.onImageLoaded(mResource, bitmap, this);
    		}
		}
}
