/*
 * Shows an indeterminate progress bar and an image view, centered, until an image arrives. Callers
 * call init with a data provider and setContent with a resource, and only then forceLoad.
 * forceLoad asks the provider for that content. On success it puts the bitmap in the image view
 * and hides the progress bar.
 */
package de.evlalia.ostarena;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class InternetImageView extends RelativeLayout {
       private DataProvider mDataProvider=null;
       private String content=null;
       /**
        * Field initializers run after the superclass constructor, so getContext() already returns
        * the view's context here.
        */
       private ImageView iv=new ImageView(getContext());
    private ProgressBar pb=new ProgressBar(getContext());
       
       public InternetImageView(Context context) {
           super(context);
           pb.setIndeterminate(true);
           setGravity(Gravity.CENTER);
           addView(pb);
        addView(iv);
       } 
       public InternetImageView(Context context, AttributeSet attrs) {
           super(context, attrs);
           pb.setIndeterminate(true);
           setGravity(Gravity.CENTER);
           addView(pb);
        addView(iv);
       }
       public InternetImageView(Context context, AttributeSet attrs, int defStyle) {
           super(context, attrs, defStyle);
           pb.setIndeterminate(true);
           setGravity(Gravity.CENTER);
           addView(pb);
        addView(iv);
       }
       public void init(DataProvider dataProvider){
           mDataProvider=dataProvider;
       }
       public void setContent(String content){
           this.content=content;
       }
       public ImageView getImageView(){
           return iv;
       }
       public void forceLoad(){
    	   if(content!=null&&mDataProvider!=null){
    		   // A hidden progress bar means a load has already succeeded, so later calls send no
    		   // second request.
    		   if(pb.getVisibility()==GONE)
    			   return;
    		   mDataProvider.loadImage(content, new DataProvider.OnImageLoadedListener() {
    	          @Override
    	   public void onImageLoaded(Bitmap image) {
    	    iv.setImageBitmap(image);
    	           pb.setVisibility(View.GONE);
    	   }
    	   // Errors are ignored and the progress bar stays visible, so a later forceLoad tries
    	   // again.
    	   @Override
    	   public void onException(Exception e) {
    	   }
    	   
    	  });
    	 }
       }
}
