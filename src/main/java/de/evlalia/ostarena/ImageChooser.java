/*
 * Shows an image that, when clicked, opens a chooser offering a gallery image or a new camera
 * photo, keyed by the view's tag as a form field id in FormularHandler. If that field already has
 * content, a dialog first offers to choose a new image or delete the current one. Before
 * launching, createImageFile records the id, description and target file path in FormularHandler
 * under the request code, and the result goes to MainActivity through startActivityForResult.
 * setContext must be called with the activity before the first click.
 */
package de.evlalia.ostarena;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.IOException;

/**
 * 
 * An image view that lets the user pick an image or take a photo when clicked.
 *
 */
public class ImageChooser extends CustomImageView
{
	
	private String description;

	private MainActivity activity;

	/**
	 * Request code passed to startActivityForResult. Its text form is also the key of the bundle
	 * stored by createImageFile.
	 */
	public static final int  REQUEST_CHOOSEPHOTO = 3;

	private String dialogTitle;

	private String dialogText;

	private String standardImage;


    /**
     * Passed on to FormularHandler when the image is deleted.
     */
    private boolean persistent = false;

	public boolean isPersistent() {
		return persistent;
	}

	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}

	public ImageChooser(Context context) {
		super(context);
		init();
	}

	public ImageChooser(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public ImageChooser(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	
	}

	
	private void init()
	{		
		setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// The tag must be a String holding the form field id; any other type fails this
				// cast.
				String id = (String) getTag();
				
				
				if(FormularHandler.getInstance().getContent(id) != null)
				{					
					//Ask for removing the photo
					
					YesNoCancelDialogFragment yncdf = new YesNoCancelDialogFragment();
					
					
					yncdf.setArguments(getDialogTitle(),getDialogText(), "Bild auswählen", "Bild löschen", "Abbrechen", new YesNoDialogFragment.YesNoDialogListener()
					{
						
						@Override
						public void onDialogClick(boolean positive)
						{
							if(positive)
							{
								try
								{
									takePhoto();
								} catch (IOException e)
								{
									Log.e("IOEx", e.getMessage());
								}
							}
							else
							{
								// Deleting clears the field's content, switches back to the
								// standard image resource and loads it synchronously through the
								// activity's image loader.
								FormularHandler.getInstance().setContent(String.valueOf(getTag()), null, getDescription(), isPersistent());
								setResource(getStandardImage());
								setLocalImage(false);
								Bitmap img = activity.getImgHunter().tryLoadImageToViewBlocking(ImageChooser.this, false);
								setImageBitmap(img);
							}
						}
					}, activity);
					
					yncdf.show(activity.getSupportFragmentManager(), "YesNoCancelDialog");
				}
				else
				{
					try
					{
						takePhoto();
					} catch (IOException e)
					{
						Log.e("IOEx", e.getMessage());
					}
				}
				
				
				
			}
		});
	}

	public void setContext(MainActivity activity)
	{
		this.activity = activity;
	}

	private void takePhoto() throws IOException
	{
		//Temporäre Datei bekommen
		
		Intent takePictureIntent = new Intent (MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera intent is used only if some app can handle it; otherwise an error is logged
		// and no chooser opens.
		if(takePictureIntent.resolveActivity(getContext().getPackageManager()) != null)
		{
			File photoFile = createImageFile();
			if(photoFile != null)
			{
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
				
				Intent galleryIntent = new Intent();
				galleryIntent.setType("image/*");
				galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
				String title = "Wählen oder schießen Sie ein Foto";
				// The gallery request is the chooser's main intent and the camera intent is added
				// as an extra initial option, so both appear in one list.
				Intent chooser = Intent.createChooser(galleryIntent, title);
				
				chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePictureIntent});
				
				takePictureIntent.putExtra("path", photoFile.getAbsolutePath());
				takePictureIntent.putExtra("id", (String) getTag());
				
				// The result goes to the activity, not to this view, so MainActivity handles
				// REQUEST_CHOOSEPHOTO.
				activity.startActivityForResult(chooser, REQUEST_CHOOSEPHOTO);
			}
			else
			{
				//file is null
				Log.e("ImageChooser", "file is null");
			}
		}
		else
		{
			//no activity can handle the camera intent
			Log.e("ImageChooser", "Hier gibts Probleme");
		}
	}	
	
	private void doPermissionStuff(String permission, int PERMISSION_CODE)
	{
		// A request is made only while the permission is not yet granted.
		if(!isPermissionGranted(permission))
		{
		      if(ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
		      {
		    	  ActivityCompat.requestPermissions(activity, new String[]{permission}, PERMISSION_CODE);
		      }
		      else
		      {
		    	  ActivityCompat.requestPermissions (activity, new String[] {permission}, PERMISSION_CODE);
		      }
	    }
	}
	
	private boolean isPermissionGranted(String permission)
	{
		return (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED);
	}

	@SuppressWarnings("unused")
	private void checkPermissions()
	{
		// Asks for read access to external storage with request code 0.
		doPermissionStuff(Manifest.permission.READ_EXTERNAL_STORAGE, 0);
	}
	
	private File createImageFile() throws IOException
	{
		// File.createTempFile needs a prefix of at least three characters, so a shorter tag makes
		// it throw an IllegalArgumentException.
		String imageFileName = (String) getTag();
		File storageDir = DiskLruImageCache.getDiskCacheDir(activity, "imagechooser");
		if(!storageDir.exists())
			storageDir.mkdirs();	
		// createTempFile inserts a generated part between the prefix and ".jpg", so each call gets
		// a new file in the cache directory.
		File image = File.createTempFile(imageFileName, ".jpg", storageDir);
		
		
		Bundle b = new Bundle();
		
		b.putString("id", (String) getTag());
		b.putString("description", getDescription());
		b.putString("path", image.getAbsolutePath());
		// The bundle lets the result handler find the field and file a photo belongs to. It is
		// stored before the chooser starts.
		FormularHandler.getInstance().addExtraBundle(REQUEST_CHOOSEPHOTO+"", b);
		
		
		return image;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getDialogTitle()
	{
		return dialogTitle;
	}

	public void setDialogTitle(String dialogTitle)
	{
		this.dialogTitle = dialogTitle;
	}

	public String getDialogText()
	{
		return dialogText;
	}

	public void setDialogText(String dialogText)
	{
		this.dialogText = dialogText;
	}

	public String getStandardImage()
	{
		return standardImage;
	}

	public void setStandardImage(String standardImage)
	{
		this.standardImage = standardImage;
	}
	
}
