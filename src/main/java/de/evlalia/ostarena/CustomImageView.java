/*
 * Wraps an image in a RelativeLayout with a centered indeterminate progress bar that marks the
 * loading state until a bitmap is shown. The inner ImageView is created lazily when a bitmap
 * arrives, and freeMem or recycle throw it away and show the progress bar again. setLayoutParams
 * records the wanted size, which getResizedBitmapForImageView uses to scale large bitmaps down
 * unless a crop is set. Callers of getOriginalImageView must check for null, since the inner view
 * often does not exist.
 */
package de.evlalia.ostarena;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * Bildansicht, welche recycled und andere sachen verändern kann
 */
public class CustomImageView extends RelativeLayout {

    private ImageView imageView = null;
    private String resource = null;
    private String crop = null;
    private String errMsg = null;
    private boolean isSquare = false;
    /**
     * Width and height from the last setLayoutParams; with the 0×0 default, a new inner view
     * starts with zero size until layout params are set.
     */
    private Size preferredSize = new Size(0,0);
    private boolean localImage = false;

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public boolean isLocalImage() {
        return localImage;
    }

    public void setLocalImage(boolean localImage) {
        this.localImage = localImage;
    }

    /**
     * Field initializers run after the RelativeLayout constructor, so getContext() is already
     * available here; the bar starts visible, so a new view reports isLoading.
     */
    private ProgressBar progressBar = new ProgressBar(getContext());

    public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.progressBar.setIndeterminate(true);
        this.setGravity(Gravity.CENTER);
        addView(this.progressBar);
    }

    public CustomImageView(Context context) {
        this(context, null);
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public String getCrop() {
        return crop;
    }

    /**
     * Only "center", in any letter case, changes the scale type, to CENTER_CROP; other values are
     * stored and only stop resizing. Without an inner view, the value waits until setImageBitmap
     * applies it.
     */
    public void setCrop(String crop_method) {
        crop = crop_method;
        if (imageView != null) {
            if (crop_method.equalsIgnoreCase("center")) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        }
    }

    /**
     * Drops the inner view and its bitmap reference but, unlike recycle, does not recycle the
     * bitmap; the view returns to the loading state.
     */
    public synchronized void freeMem() {
        progressBar.setVisibility(VISIBLE);
        if (imageView != null) {
            BitmapDrawable bd = (BitmapDrawable)this.imageView.getDrawable();
            Bitmap bmp = null;
            if (bd != null) {
                bmp = bd.getBitmap();
            }
            removeView(this.imageView);
            imageView.setImageBitmap(null);
            imageView = null;
        }
    }

    public ImageView getOriginalImageView() {
        return this.imageView;
    }

    /**
     * A null bmp shows the progress bar and swaps in a fresh empty ImageView; a non-null bmp hides
     * the bar and reuses or creates the view. Views made here get neither the preferred size nor a
     * scale type, and the bitmap is shown unscaled.
     */
    public synchronized void setImageBitmapWithoutRecycling(Bitmap bmp) {
        if (bmp == null) {
            progressBar.setVisibility(VISIBLE);
        } else {
            progressBar.setVisibility(GONE);
        }
        if(bmp == null && imageView != null) {
            removeView(imageView);
            imageView = null;
        }
        if (this.imageView == null) {
            this.imageView = new ImageView(getContext());
            addView(imageView);
        }
        this.imageView.setImageBitmap(bmp);
    }

    /**
     * Returns bm unchanged when a crop is set, and null when bm or the inner view is missing. A
     * WRAP_CONTENT side is filled in from the other side and the bitmap's proportions.
     */
    public Bitmap getResizedBitmapForImageView(Bitmap bm) {
        if (getCrop() == null) {
            if (bm != null && imageView != null) {
                Size imgSize = getDimensions();
                //Fill up missing values
                if (imgSize.getHeight() == LayoutParams.WRAP_CONTENT && imgSize.getWidth() != LayoutParams.WRAP_CONTENT) {
                    Float ratio = bm.getHeight() / bm.getWidth() * 1.0f;
                    imgSize = new Size(imgSize.getWidth(), (int)(imgSize.getWidth() * ratio));
                } else if (imgSize.getHeight() != LayoutParams.WRAP_CONTENT && imgSize.getWidth() == LayoutParams.WRAP_CONTENT) {
                    Float ratio = bm.getWidth() / bm.getHeight() * 1.0f;
                    imgSize = new Size((int)(imgSize.getHeight() * ratio), imgSize.getHeight());
                }
                //Calculations
                if (imgSize.getHeight() >= 0 && imgSize.getWidth() >= 0 && imgSize.getHeight() < bm.getHeight() && imgSize.getWidth() < bm.getWidth()) {
                    // resize bitmap
                    int width = bm.getWidth();
                    int height = bm.getHeight();
                    if (width == 0 || height == 0) {
                        return bm; // avoid dividing through 0
                    }
                    float scaleWidth = ((float)imgSize.getWidth()) / width;
                    float scaleHeight = ((float)imgSize.getHeight()) / height;
                    float scaleFactor;
                    // Taking the larger factor keeps the box covered: fitting 800×600 into 200×100
                    // gives 0.25 and 0.1667, so 0.25 yields 200×150.
                    if (scaleWidth > scaleHeight) {
                        scaleFactor = scaleWidth;
                    } else {
                        scaleFactor = scaleHeight;
                    }
                    // A 0×0 target, the default before layout params, gives factor 0, so the
                    // bitmap is returned unscaled.
                    if (scaleFactor != 0) {
                        // CREATE A MATRIX FOR THE MANIPULATION
                        Matrix matrix = new Matrix();
                        // RESIZE THE BIT MAP
                        matrix.postScale(scaleFactor, scaleFactor);

                        // "RECREATE" THE NEW BITMAP
                        bm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
                    }
                }
            } else {
                bm = null;
            }
        }
        return bm;
    }

    /**
     * FIT_CENTER is only set on a newly created view without crop. A crop set later changes the
     * scale type through setCrop. A newly created view gets this view's size, as setLayoutParams
     * gives it, also when the image arrives after this view was laid out.
     */
    public void setImageBitmap(Bitmap bmp) {
        // The progress bar hides even for a null bitmap, so isLoading becomes false.
        progressBar.setVisibility(GONE);
        if (imageView == null) {
            this.imageView = new ImageView(getContext());
            if (crop == null) {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            addView(imageView, new RelativeLayout.LayoutParams(preferredSize.getWidth(), preferredSize.getHeight()));

        }
        Bitmap bitmapToShow;
        if (crop != null) {
            // Re-applies the crop, because setCrop could not set the scale type before the inner
            // view existed; cropped bitmaps are shown at full size.
            setCrop(crop);
            bitmapToShow = bmp;
        } else {
            bitmapToShow = getResizedBitmapForImageView(bmp);
        }
        imageView.setImageBitmap(bitmapToShow);
    }

    /**
     * Frees the bitmap itself, so it must not be shown anywhere afterwards; the cast expects the
     * BitmapDrawable that ImageView.setImageBitmap creates. If there is no bitmap, nothing
     * changes.
     */
    public void recycle() {
        if (imageView != null) {
            BitmapDrawable bd = (BitmapDrawable)imageView.getDrawable();
            if (bd != null) {
                Bitmap bitmap = bd.getBitmap();
                if (bitmap != null) {
                    removeView(imageView);
                    bitmap.recycle();
                    imageView = null;
                    progressBar.setVisibility(VISIBLE);
                }
            }
        }
    }

    public void setSquare(boolean square) {
        isSquare = square;
    }

    public boolean isSquare() {
        return isSquare;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public boolean isLoading() {
        return this.progressBar.getVisibility() == VISIBLE;
    }

    public boolean isError() {
        return this.errMsg != null;
    }

    /**
     * Mirrors the width and height onto the inner view and re-scales its current bitmap; because
     * that bitmap may already be shrunk, a later larger size leaves it as it is.
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(params.width, params.height);
        if (this.imageView != null) {
            this.imageView.setLayoutParams(lp);
        }
        this.preferredSize = new Size(params.width, params.height);
        if (this.imageView != null) {
            if (this.imageView.getDrawable() != null) {
                if (((BitmapDrawable)this.imageView.getDrawable()).getBitmap() != null) {

                    if (getCrop() == null) {
                        this.imageView.setImageBitmap(getResizedBitmapForImageView(((BitmapDrawable) this.imageView.getDrawable()).getBitmap()));
                    }
                }
            }
        }
    }

    public Size getDimensions() {
        return preferredSize;
    }

}
