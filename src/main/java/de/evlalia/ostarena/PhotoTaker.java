package de.evlalia.ostarena;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Takes a photo for the photo history of a module (action take_photo). The camera writes to a
 * temporary file; MainActivity.onActivityResult (request code 1) scales it, or an image picked in
 * the gallery instead, and stores it as JPEG under getStoragePath().
 */
public class PhotoTaker {

	/**
	 * MainActivity.onActivityResult handles this request code.
	 */
	public static final int REQUEST_TAKEPHOTO = 1;

	private String mCurrentPhotoPath = null;
	private String mStoragePath = null;

	/**
	 * The camera is offered next to the gallery picker in one chooser, as in ImageChooser. The
	 * photo will be stored as <filesDir>/photohistory/<moduleId>/<timestamp>.jpg, the folder that
	 * PhotoHistoryProvider lists and remove_file deletes from.
	 */
	public void takePhoto(String moduleId, MainActivity activity) throws IOException {
		File storageDir = DiskLruImageCache.getDiskCacheDir(activity, "phototaker");
		if (!storageDir.exists())
			storageDir.mkdirs();
		File photoFile = File.createTempFile("photo", ".jpg", storageDir);
		mCurrentPhotoPath = photoFile.getAbsolutePath();
		mStoragePath = activity.getFilesDir().getAbsolutePath() + File.separator + "photohistory"
				+ File.separator + moduleId + File.separator + new Date().getTime() + ".jpg";

		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera app writes the full photo to this file.
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));

		Intent galleryIntent = new Intent();
		galleryIntent.setType("image/*");
		galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
		Intent chooser = Intent.createChooser(galleryIntent, "Wählen oder schießen Sie ein Foto");
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePictureIntent});

		activity.startActivityForResult(chooser, REQUEST_TAKEPHOTO);
	}

	/**
	 * The temporary file the camera writes to, from the last takePhoto.
	 */
	public String getCurrentPhotoPath() {
		return mCurrentPhotoPath;
	}

	/**
	 * Where the photo of the last takePhoto is to be stored.
	 */
	public String getStoragePath() {
		return mStoragePath;
	}

	/**
	 * The file-system path of a picked image, or null if it cannot be resolved: a file URI gives
	 * its path; a content URI (also a media document from the picker) the image's "_data" column.
	 */
	public static String getPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		if (!"content".equalsIgnoreCase(uri.getScheme())) {
			return null;
		}
		Cursor cursor = null;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)
					&& "com.android.providers.media.documents".equals(uri.getAuthority())) {
				// Document id "image:42" names row 42 of the media store's images.
				String[] split = DocumentsContract.getDocumentId(uri).split(":");
				uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						Long.parseLong(split[split.length - 1]));
			}
			cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA},
					null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				if (index >= 0) {
					return cursor.getString(index);
				}
			}
		} catch (RuntimeException e) {
			// no such column or row, no permission or no provider
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}
}
