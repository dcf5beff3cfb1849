package de.evlalia.ostarena;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stores bitmaps as PNG files under the app files dir. The "image/" or "map/" subfolder comes from
 * the type given at construction, and any other type uses the files dir itself.
 */
public class PersistentImageStorage {

    private Context mContext;

    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_MAP = 1;

    private int type = -1;

    public PersistentImageStorage(Context c, int t){
        type = t;
        mContext = c;
    }

    public Context getContext(){
        return mContext;
    }

    /**
     * Overwrites an existing file for the same key. Parent folders are created first, because
     * FileOutputStream fails when the folder is missing.
     */
    public synchronized void put(String resourceKey, Bitmap bmp) throws IOException{
        String folder = "";
        if(type == TYPE_IMAGE){
            folder = "image/";
        }
        if(type == TYPE_MAP){
            folder = "map/";
        }

        File f = new File(getFilesDirWithSeperator()+folder+resourceKey+".png");

        f.getParentFile().mkdirs();
        FileOutputStream fos = new FileOutputStream(f);
        // PNG is lossless, so the quality value 100 has no effect on the output.
        try {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } finally {
            fos.close();
        }

    }

    public Bitmap decodeSampledBitmapFromInputStream(File f_in, int reqWidth, int reqHeight) throws IOException {
        InputStream in = new FileInputStream(f_in);
        // Caps every mark at the 16384-byte buffer size so marking cannot grow the buffer.
        BufferedInputStream bis = new BufferedInputStream ( in, 16384 ) {
                @Override
                public synchronized void mark ( int readlimit ) {
                    super.mark ( Math.min ( readlimit, 16384 ) );
                }
            };

        BitmapFactory.Options options = new BitmapFactory.Options();
        // BufferedInputStream always supports mark, so the bounds pass always runs here.
        if(bis.markSupported()){
            bis.mark(16384);
            options.inDither = false;
            options.inPurgeable = true;     //Tell to gc that whether it needs free memory, the Bitmap can be cleared
            options.inInputShareable = true; //Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, this only fills outWidth and outHeight and returns no
            // pixels.
            BitmapFactory.decodeStream(bis, null, options);

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);


            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            bis.close();
        }
        // The bounds pass consumed and closed the first stream, so the file is opened again for
        // the real decode.
        InputStream in2 = new FileInputStream(f_in);
        try {
            return BitmapFactory.decodeStream(in2, null, options);
        } finally {
            in2.close();
        }
    }

    /**
     * Non-positive width or height means decode at full size with no sampling pass.
     */
    public Bitmap decodeSampledBitmapFromFile(File f,  int reqWidth, int reqHeight) throws IOException {

        InputStream in = new FileInputStream(f);
        BufferedInputStream bis = new BufferedInputStream (in, 16384) ;
        Bitmap bitmap;
        if(reqHeight > 0 && reqWidth > 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDither = false;
            options.inPurgeable = true;     //Tell to gc that whether it needs free memory, the Bitmap can be cleared
            options.inInputShareable = true; //Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(bis, null, options);

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            bis.close();


            if(reqHeight > 0 && reqWidth > 0){
                // A fresh stream is needed because the bounds decode read past the start of the
                // closed one.
                InputStream in2 = new FileInputStream(f);
                BufferedInputStream bis2 = new BufferedInputStream (in2, 16384) ;
                bitmap = BitmapFactory.decodeStream(bis2, null, options);
                bis2.close();
            }else {
                bitmap = BitmapFactory.decodeStream(bis);
            }


        }else {
            bitmap = BitmapFactory.decodeStream(bis);
            bis.close();
        }
        return bitmap;
    }

    /**
     * The bounds pass and the full decode share one stream, which is rewound with reset. If reset
     * fails, the IOException reaches the caller.
     */
    public Bitmap decodeSampledBitmapFromInputStream(InputStream in, int reqWidth, int reqHeight) throws IOException {

        BufferedInputStream bis = new BufferedInputStream (in, 16384) ;
        Bitmap bitmap;
        if(reqHeight > 0 && reqWidth > 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            if(bis.markSupported()){
                bis.mark(16384);
                options.inDither = false;
                options.inPurgeable = true;     //Tell to gc that whether it needs free memory, the Bitmap can be cleared
                options.inInputShareable = true; //Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(bis, null, options);

                // Calculate inSampleSize
                options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
                // Decode bitmap with inSampleSize set
                options.inJustDecodeBounds = false;
                bis.reset();
            }


            if(reqHeight > 0 && reqWidth > 0){
                bitmap = BitmapFactory.decodeStream(bis, null, options);
            }else {
                bitmap = BitmapFactory.decodeStream(bis);
            }


        }else {
            bitmap = BitmapFactory.decodeStream(bis);
        }
        return bitmap;
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions above the request. For
     * example, a 4000x3000 image with a 500x500 request gives halves 2000x1500: factor 2 (1000x750
     * > 500), factor 4 (500 is not > 500) stops, so 4 is returned and the image decodes at
     * 1000x750.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image already within the request in both dimensions is decoded at full size.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            do {
                // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                // height and width larger than the requested height and width.
                if ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                    inSampleSize *= 2;
                } else {
                    return inSampleSize;
                }
            }while ( inSampleSize != 0);
            // the factor overflowed, fall back to no sampling
            inSampleSize = 1;
        }
        return inSampleSize;
    }

    /**
     * A missing file returns null. Any other IOException falls back to an unsampled decode of the
     * same path.
     */
    public synchronized Bitmap getWithPathSampled(String path, Size s){
        Bitmap ret = null;
        try {
            ret = decodeSampledBitmapFromInputStream(new File(path), s.getWidth(), s.getHeight());
        } catch (FileNotFoundException e) {
            Log.e("GetWithPathSampled", "File "+path+" not found !");
        } catch (IOException e) {
            Log.e("GetWithPathSampled", "IOException");
            ret = getWithPath(path);
        }
        return ret;
    }

    public synchronized Bitmap getWithPath(String path){
        Bitmap ret = null;

        try {
            FileInputStream fis = new FileInputStream(new File(path));
            ret = BitmapFactory.decodeStream(fis);
            fis.close();
        } catch (FileNotFoundException e) {
            Log.e("getWidthPath", "File not found!");
        } catch (IOException e) {
           Log.e("getWithPath", "IOException: "+e.getMessage());
        }
        return ret;
    }

    public synchronized Bitmap getSampled(String resourceKey, Size s){
        Bitmap ret = null;
        String folder = "";
        if(type == TYPE_IMAGE){
            folder = "image/";
        }
        if(type == TYPE_MAP){
            folder = "map/";
        }

        try {
            File f = new File(getFilesDirWithSeperator()+folder+resourceKey+".png");
            ret = decodeSampledBitmapFromFile(f, s.getWidth(), s.getHeight());

        } catch (FileNotFoundException e) {
            Log.e("FilenotFound", "Datei nich gefunden");
        } catch (IOException e) {
            Log.e("IOEX", "IO Ex: "+e.getMessage());
        }
        return ret;
    }

    /**
     * Returns null when the file is missing or unreadable. The error is swallowed without logging.
     */
    public synchronized Bitmap get(String resourceKey){
        Bitmap ret = null;
        String folder = "";
        if(type == TYPE_IMAGE){
            folder = "image/";
        }
        if(type == TYPE_MAP){
            folder = "map/";
        }

        try {
            FileInputStream fis = new FileInputStream(new File(getFilesDirWithSeperator()+folder+resourceKey+".png"));
            ret = BitmapFactory.decodeStream(fis);
            fis.close();
        } catch (FileNotFoundException e) {

        } catch (IOException e) {

        }
        return ret;
    }

    /**
     * The files dir path has no trailing separator, so one is added before folder and file names
     * are appended.
     */
    private String getFilesDirWithSeperator(){
        String path = mContext.getFilesDir().getAbsolutePath();
        if(!path.endsWith("/")){
            path += "/";
        }
        return path;
    }
}
