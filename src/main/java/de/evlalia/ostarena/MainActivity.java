/*
 * Hosts a server-driven app: it resolves an API key from intent extras, the "PREF_PREVIEW"
 * preferences or manifest meta-data, then setup builds the data provider, action parser, layout
 * builder and UpdateLogic around that key. onCreate runs setup directly, or after the
 * storage-permission flow on newer systems. onGlobalLayout records the measured root size and
 * calls onResume, which registers for push messages and hands startup to UpdateLogic once a size
 * is known. As the ActionHandler it receives user actions from parsed layouts: opening and closing
 * layouts, password-protected content, form posts (plain or multipart), search, maps, calls and
 * mail, and it delegates most navigation to UpdateLogic. Form values marked persistent are written
 * to the "Formdata" preferences before each open or close and restored in doOpen before a layout
 * opens.
 */
package de.evlalia.ostarena;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import de.priratra.gcm.Daten;
import de.priratra.gcm.GCMRegistrationListener;
import de.priratra.json.JSArray;
import de.priratra.json.JSONParser;
import de.priratra.json.JSONParserException;
import de.priratra.json.JSObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Registers itself as the root view's global layout listener so it learns the usable screen size,
 * and serves as the ActionHandler that ActionParser calls for every action found in a layout.
 */
public class MainActivity extends FragmentActivity implements ViewTreeObserver.OnGlobalLayoutListener, ActionHandler {
	/**
	 * Base of every request built here; posts and searches append "/module_type/id?api_key=KEY" to
	 * it.
	 */
	public static final String REST_URL = "https://api.appservice.example:8080/api";

	/**
	 * Static and shared; onNewIntent, setup, readAPIKeyFromManifestIfNotSet and loadApp write it,
	 * and it stays null until one of them finds a key. setup passes the current value into the
	 * providers it constructs, and resetData pushes a changed key to the data provider explicitly.
	 */
	public static String API_KEY = null;

	private ViewGroup rootView; 

	/**
	 * Copy of screenSize taken when the app starts; loadApp restores screenSize from it because
	 * setup does not measure anything.
	 */
	private Size saved_screensize;
	/**
	 * Set only by onGlobalLayout (and restored by loadApp); onResume starts the app only when this
	 * is non-null, so nothing loads before the root view has been measured once.
	 */
	private Size screenSize;
	private BackgroundManager bgManager = null;

	/**
	 * Navigation stack of OpenRequests; getCurrentOpenRequest reads its top, and postFormData and
	 * search rely on it being non-empty.
	 */
	private ParcelableStack mViewStack = new ParcelableStack();
	private Form mCurrentForm;

	private DataProvider mDataProvider;
	private ActionParser mActionParser;
	private LayoutBuilder mLayoutBuilder;
	private ToRememberManager mToRememberManager;
	private VersionManager mVersionManager;
	private UpdateLogic mUpdateLogic = null;

	private PhotoTaker mPhotoTaker;
	
	private ImageHunter imgHunter;
	
	private ImageViewObserver imgObserver = null;
	
	/**
	 * Reset to true by every setup call; read and changed through isShowSplash and setShowSplash.
	 */
	private boolean showSplash = true;
	
	private static int currentPointerCount =  0;
	/**
	 * Request parsed from the intent's "action" extra; the next onResume that starts the app
	 * passes it to UpdateLogic and then clears it, so it is opened only once.
	 */
	private OpenRequest incomingIntentRequest = null;
	
	/**
	 * Gate for onResume: until it is true, resume does no push registration and no startup. It
	 * becomes true after setup has run.
	 */
	public Boolean permissions = false;
	
	/**
	 * When set, the back key and closeLayout first step back through this WebView's history, and
	 * onPause pauses it.
	 */
	private WebView mCurrentWebview = null;

	public static final String TAG = "MainActivity";
	
	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
	 */
	public static final int PERMISSION_READ_STORAGE = 0;

	public ImageHunter getImgHunter() {
		return imgHunter;
	}


	public WebView getCurrentWebview() {
		return mCurrentWebview;
	}


	public void setCurrentWebview(WebView mCurrentWebview) {
		this.mCurrentWebview = mCurrentWebview;
	}

	/**
	 * Swallows the release of the menu key so no options menu opens; its press and every other key
	 * go to the default dispatch.
	 */
	@Override
    public boolean dispatchKeyEvent(KeyEvent event) 
    {
	  int keycode = event.getKeyCode();
	  int action = event.getAction();
	  if (keycode == KeyEvent.KEYCODE_MENU) 
	  {
	    if (action == KeyEvent.ACTION_UP) 
	    {
	      return true;
	    } else {
	      return super.dispatchKeyEvent(event);
	    }
	  } else {
	    return super.dispatchKeyEvent(event);
	  }
	}
	
	
	/**
	 * Returns the 32-byte SHA-256 digest of the string's bytes in the platform default charset.
	 */
	public byte[] getHash(String input)   { 
        MessageDigest digest = null; 
        try { 
            digest = MessageDigest.getInstance("SHA-256"); 
        } catch (NoSuchAlgorithmException e1) { 
            e1.printStackTrace(); 
        } 
        digest.reset(); 
        return digest.digest(input.getBytes()); 
    } 
	
	/**
	 * BigInteger with signum 1 reads the bytes as an unsigned magnitude, and the width
	 * data.length*2 zero-pads the result so leading zero bytes survive; for example {0x0A, 0xFF}
	 * gives "0AFF" rather than "AFF". The X conversion yields uppercase digits.
	 */
	static String bin2hex(byte[] data) {
	    return String.format("%0" + (data.length*2) + "X", new BigInteger(1, data));
	}
	
	/**
	 * Produces 64 uppercase hex characters; openWithPassword compares them case-insensitively
	 * against the stored hash.
	 */
	private String getSHA256(String input) {
		byte[] hashByte = getHash(input);
		return bin2hex(hashByte);
	}
	
		
	public static int getCurrentPointerCount() {
		return currentPointerCount;
	}
	
	public static void setCurrentPointerCount(int currentPointerValue) {
		MainActivity.currentPointerCount = currentPointerValue;
	}
	
	
	/**
	 * Called by the system for a new intent and also by setup with getIntent(), so the first
	 * launch intent is processed the same way. The stored key is loaded first, so an "api_key"
	 * extra further down can still override it.
	 */
	@Override
	public void onNewIntent (Intent intent) { 
		Context appContext = getApplicationContext();
		
		SharedPreferences prefs = appContext.getSharedPreferences("PREF_PREVIEW", Context.MODE_MULTI_PROCESS);
		
		String api_key = prefs.getString("api_key", "");
		// API_KEY is static, so this assignment is visible to every instance.
		if (!api_key.isEmpty())
			this.API_KEY = api_key;
		
		if (intent != null) {
			final Bundle extras = intent.getExtras();
			if (extras != null) { // extras from intent
				// With "show_dialog" set, the action waits for the user: confirming parses it and
				// calls onResume to open it at once, while cancelling discards it. The title and
				// message extras must be present for this branch.
				if (extras.containsKey("show_dialog") && (Boolean) extras.get("show_dialog")) {
					YesNoDialogFragment dgl = new YesNoDialogFragment();
					dgl.setArguments(extras.get("title").toString(), extras.get("message").toString(), "Weiter", "Abbrechen", new YesNoDialogFragment.YesNoDialogListener() {
						
						@Override
						public void onDialogClick(boolean positive) {
							if (positive) {
								if (extras.containsKey("action")) {
									try {
										String actionString = extras.getString("action");
										JSONParser jp = new JSONParser();
										JSObject action = jp.parse(actionString);
										// The JSON action supplies module_type, ref_layout and
										// ref_content for the request to open.
										incomingIntentRequest = new OpenRequest((String) action.get("module_type"), (String) action.get("ref_layout"), (String) action.get("ref_content"));
										
										if (action.get("clear_stack") != null) {
											// Appending "" lets both a JSON boolean and the string
											// "true" enable the flag; any other value yields
											// false.
											incomingIntentRequest.setClearStack(Boolean.parseBoolean(action.get("clear_stack")+""));
										}
										
										if (action.get("online") != null) {
											incomingIntentRequest.setOnlineModule(Boolean.parseBoolean(action.get("online")+""));
										}
										
										// onResume opens the request only if permissions is
										// already true and screenSize is known; otherwise it stays
										// stored for a later resume.
										onResume();
										
									} catch (JSONParserException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}, this);
					
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.add(dgl, "PushNotifactionDialog");
					// Allowing state loss lets the dialog be added even when the activity's state
					// has already been saved at the moment the intent arrives.
					ft.commitAllowingStateLoss();
				} else {
					// Without a dialog the request is only stored; the onResume that the lifecycle
					// runs after a new intent, or the one that follows setup, opens it.
					if (extras.containsKey("action")) {
						try {
							String actionString = extras.getString("action");
							JSONParser jp = new JSONParser();
							JSObject action = jp.parse(actionString);
							incomingIntentRequest = new OpenRequest((String) action.get("module_type"), (String) action.get("ref_layout"), (String) action.get("ref_content"));
							
							if (action.get("clear_stack") != null) {
								incomingIntentRequest.setClearStack(Boolean.parseBoolean(action.get("clear_stack")+""));
							}
							
							if (action.get("online") != null) {
								incomingIntentRequest.setOnlineModule(Boolean.parseBoolean(action.get("online")+""));
							}
							
						} catch (JSONParserException e) {
							e.printStackTrace();
						}
					}
				}
				
				// Check Preview App
				if (extras.containsKey("api_key")) {
					// A key delivered in the intent replaces the current one and is persisted, so
					// setup and later launches pick it up from preferences.
					API_KEY = extras.getString("api_key");
					Context context = getApplicationContext();
					SharedPreferences sharedPreferences = context.getSharedPreferences("PREF_PREVIEW", Context.MODE_MULTI_PROCESS);
					sharedPreferences.edit().putString("api_key", API_KEY).commit();
				}
				// END Check Preview App
			}
		}
	}
	
    
    /**
     * Decodes in two passes: a bounds-only read on a buffered stream to pick a power-of-two sample
     * size, then a full decode from a fresh stream of the same file. The overridden mark caps any
     * mark request at the 16 KiB buffer.
     */
    public Bitmap decodeSampledBitmapFromInputStream(File f_in, int reqWidth, int reqHeight) throws IOException {
        final FileInputStream in = new FileInputStream(f_in);
        
        final int buffSize = 16 * 1024;
        BufferedInputStream bis = new BufferedInputStream( in, buffSize ) {
            @Override
            public synchronized void mark(int readlimit) {
                super.mark(Math.min( readlimit, buffSize ));
            }
        };

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();

        // BufferedInputStream supports mark, so this branch runs and the sample size is computed
        // before the full decode.
        if( bis.markSupported() ){
            bis.mark( buffSize );
            options.inDither = false;
            options.inPurgeable = true;
            options.inInputShareable = true;

            // reads only the headers to options (scalesize)
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
            // are allocated.
            BitmapFactory.decodeStream( bis, null, options );
            options.inSampleSize = calculateInSampleSize( options, reqWidth, reqHeight );
            options.inJustDecodeBounds = false;
            // Closing the buffered stream also closes the first FileInputStream.
            bis.close();

            
        }
        // A new stream is opened because the first one has been consumed and closed; the finally
        // block closes it even if decoding throws. The result is null when the file cannot be
        // decoded.
        FileInputStream in1 = new FileInputStream(f_in);
        try {
            return BitmapFactory.decodeStream( in1, null, options );
        } finally {
            in1.close();
        }
    }
    
    /**
     * Doubles the sample size while both halved dimensions, divided by it, still exceed the
     * request. For a 4000x3000 image with a 600x600 request, halfWidth 2000 and halfHeight 1500
     * give 2 and then 4, then stop because 1500/4 = 375 is not above 600. The decoded image is
     * 1000x750, still at least the requested size. Returns 1 when the image is not larger than the
     * request.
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
     * If the permission is already granted, setup runs synchronously, the gate opens and onResume
     * starts the app. Otherwise a rationale dialog or a direct request follows, and the answer
     * arrives in onRequestPermissionsResult.
     */
    private void doPermissionStuff(final String permission, final int PERMISSION_CODE) {
    	if (!isPermissionGranted(permission)) {
    		if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
			    YesNoDialogFragment yndf = new YesNoDialogFragment();
			    yndf.setArguments("Berechtigungen", "Um Ihnen volle Funktionalität zu gewährleisten, sollten Sie dieser App den Zugriff auf den Speicher erlauben.", "OK", null, new YesNoDialogFragment.YesNoDialogListener() {
				
			        @Override
			        public void onDialogClick(boolean positive) {
			            // The dialog offers only "OK", and any click triggers the request.
			            ActivityCompat.requestPermissions(MainActivity.this, new String[]{permission}, PERMISSION_CODE);
			        }
			    }, this);
			    
			    yndf.show(getSupportFragmentManager(), "PermissionDialog");
    		} else {
			    ActivityCompat.requestPermissions(this, new String[]{permission}, PERMISSION_CODE);
			}
    	} else {
    		setup(null);
    		permissions = true;
    		onResume();
    	}
    }
    
    private boolean isPermissionGranted(String permission) {
    	return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }
    
	/**
	 * Reached only from onCreate on Android M or newer, where runtime permissions exist.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void checkPermissions() {
    	doPermissionStuff(Manifest.permission.READ_EXTERNAL_STORAGE, PERMISSION_READ_STORAGE);
    }
    
    /**
     * Every request code, granted or not, ends in the same sequence: the gate opens, setup builds
     * the components, and onResume tries to start. Startup therefore continues even when the
     * request is cancelled (empty arrays) or denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
            switch (requestCode) {
                case PERMISSION_READ_STORAGE: {
                    // If request is cancelled, the result arrays are empty.
                	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {}      
                	
                	// permissions is set before onResume so the resume is not skipped.
                	this.permissions = true;
                	setup(null);
                    onResume(); 
                    break;
                }

                default:
                	this.permissions = true;
                	setup(null);
                	onResume();
                    break;
            }
    }
    
    /**
     * Routes camera and gallery results into the form. A result other than OK stores null under
     * the chooser key for any request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        if (resultCode != RESULT_OK) {
        	FormularHandler.getInstance().addExtraBundle(ImageChooser.REQUEST_CHOOSEPHOTO + "", null); 
	    } else {
	    	if (requestCode == PhotoTaker.REQUEST_TAKEPHOTO) {
				
	    		// The camera writes to the photo taker's current path; a returned Uri, when
	    		// present, replaces that source.
	    		File toCopy = new File(mPhotoTaker.getCurrentPhotoPath());
	        
				if (data != null) {
					if (data.getData() != null) {			
						String path = "";
					
						path = PhotoTaker.getPath(getApplicationContext(), data.getData());
						toCopy = new File(path);
					}
				}
				
				Bitmap photo = null;
				try {
					// The photo is downsampled to roughly screen size and rewritten as a
					// quality-100 JPEG at the storage path; I/O errors are only printed.
					// screenSize must already be set.
					photo = decodeSampledBitmapFromInputStream(toCopy, screenSize.getWidth(), screenSize.getHeight());
					File out = new File(mPhotoTaker.getStoragePath());
					
					
					// Creates any missing parent folders before the output stream is opened.
					out.getParentFile().mkdirs();
					FileOutputStream fos = new FileOutputStream(out);
					photo.compress(Bitmap.CompressFormat.JPEG, 100, fos);	
					fos.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
		        
				
				
	        } else if (requestCode == ImageChooser.REQUEST_CHOOSEPHOTO) {
	        	// The bundle kept under the chooser key supplies the form field id and
	        	// description. The picked image's path goes into that field, or the bundle's own
	        	// "path" when no Uri came back.
	        	Bundle extraData = FormularHandler.getInstance().getExtraBundle(ImageChooser.REQUEST_CHOOSEPHOTO + "");
	        	if (extraData != null) {
	        		if (data != null) {
						if (data.getData() != null) {
							String path = "";
						
							path = PhotoTaker.getPath(getApplicationContext(), data.getData());
							String id = extraData.getString("id");
				    		String desc = extraData.getString("description");
				    		
				    		// A Uri that cannot be resolved to a path leaves the field unchanged.
				    		if (id != null && path != null) {
				    			FormularHandler.getInstance().setContent(id, path, desc, false);
				    		}
						} else {
							String id = extraData.getString("id");
				    		String desc = extraData.getString("description");
				        	
				    		if (id != null) {
				    			FormularHandler.getInstance().setContent(id, extraData.getString("path"), desc, false);
				    		}
						}
					} else {
						String id = extraData.getString("id");
			    		String desc = extraData.getString("description");
			        	
			    		if (id != null) {
			    			FormularHandler.getInstance().setContent(id, extraData.getString("path"), desc, false);
			    		}
					}
	        	}
			}
	    }
        
    }
    
    /**
     * Shrinks only when the bitmap is at least as large as the box in both dimensions; otherwise
     * it returns the input. Using the smaller ratio keeps the whole image inside the box: 1200x900
     * into 600x600 gives ratios 0.5 and 0.667, so 0.5 and a 600x450 result.
     */
    public Bitmap getResizedBitmapForImageViewMax(Bitmap bm, Size newSize) {
    	Size screenSize = newSize;
    	if (screenSize.getHeight() > bm.getHeight() || screenSize.getWidth() > bm.getWidth()) {
    		return bm;
    	}
    	
    	int width = bm.getWidth();
    	int height = bm.getHeight();
    	float scaleFactor = 0;
    	
    	if (width > 0 && height > 0) {
	    	float scaleWidth = ((float) screenSize.getWidth()) / width;
	    	float scaleHeight = ((float) screenSize.getHeight()) / height;
	    	
	    	if (scaleWidth < scaleHeight) {
	    		scaleFactor = scaleWidth;
	    	} else {
	    		scaleFactor = scaleHeight;
	    	}
    	}
    	
    	// A zero factor, which happens only for an empty bitmap, leaves the bitmap as it is.
    	if (scaleFactor != 0) {
	 		Matrix matrix = new Matrix();
			matrix.postScale(scaleFactor, scaleFactor);
			
			bm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
    	}
		
    	return bm;
    }
    
    /**
     * Same guard as the Max variant, but the larger ratio makes the result cover the box: 1200x900
     * into 600x600 uses 0.667 and gives 800x600.
     */
    public Bitmap getResizedBitmapForImageView(Bitmap bm, Size newSize) {
    	Size screenSize = newSize;
    	if (screenSize.getHeight() > bm.getHeight() || screenSize.getWidth() > bm.getWidth()) {
    		return bm;
    	}
    	
    	int width = bm.getWidth();
    	int height = bm.getHeight();
    	float scaleFactor = 0;
    	
    	if (width > 0 && height > 0) {
	    	float scaleWidth = ((float) screenSize.getWidth()) / width;
	    	float scaleHeight = ((float) screenSize.getHeight()) / height;
	    	
	    	if (scaleWidth > scaleHeight) {
	    		scaleFactor = scaleWidth;
	    	} else {
	    		scaleFactor = scaleHeight;
	    	}
    	}
    	
    	if (scaleFactor != 0) {
	 		Matrix matrix = new Matrix();
			matrix.postScale(scaleFactor, scaleFactor);
			
			bm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
    	}
		
		return bm;
    }
    
    /**
     * Copies in 1 KiB chunks until read signals end of stream; the destination's parent folders
     * are created first.
     */
    private void copy(File src, File dst) throws IOException {
    	dst.getParentFile().mkdirs();
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

	/**
	 * Order matters here: onNewIntent runs first so any key in the launch intent is stored, then
	 * the argument or the stored key is chosen, then the manifest fills a still-missing key, and
	 * only then are the components built with that key. Each call replaces every component with
	 * fresh instances.
	 */
	private void setup(String api_key) {
		showSplash = true;
		onNewIntent(getIntent());
		
    	Context context = getApplicationContext();
    	SharedPreferences sharedPreferences = context.getSharedPreferences("PREF_PREVIEW", Context.MODE_MULTI_PROCESS);
    	
    	// A non-null argument wins. With a null argument and no stored key, API_KEY becomes null
    	// so the manifest lookup below can fill it. With a null argument and a stored key, the
    	// stored key is used; because onNewIntent has just persisted any intent key, that covers
    	// keys from extras too.
    	if (api_key != null || sharedPreferences.getString("api_key", "").equals("")) {
    		API_KEY = api_key;
    	} else {
    		API_KEY = sharedPreferences.getString("api_key", "");
    	}
    	
    	sharedPreferences.edit().putString("api_key", API_KEY).commit();
    	
		readAPIKeyFromManifestIfNotSet();
		rootView = (ViewGroup) this.findViewById(R.id.root);
		// Each layout pass then reports the measured size through onGlobalLayout.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
		
		LocalDataProvider ldp = new LocalDataProvider(this);
		mPhotoTaker =  new PhotoTaker();
		bgManager = new BackgroundManager(getApplicationContext());
		
		mDataProvider = new NewRESTDataProvider(REST_URL, API_KEY, getApplicationContext(), ldp);
		mActionParser = new ActionParser(this, getApplicationContext(), API_KEY, this);
		mCurrentForm = new Form();
		mToRememberManager = new ToRememberManager();
		mVersionManager = new VersionManager(ldp);
		
		imgHunter = new ImageHunter(this, REST_URL, API_KEY);
		imgObserver = new ImageViewObserver(imgHunter);
		
		// LayoutBuilder and UpdateLogic share the same Form and ImageViewObserver, so values
		// entered in built layouts are what buildForm and the posts read.
		mLayoutBuilder = new LayoutBuilder(this, mActionParser, mDataProvider, mCurrentForm, imgHunter, bgManager, imgObserver);
		mUpdateLogic = new UpdateLogic( 
				mVersionManager, mDataProvider, this, 
				 rootView, mLayoutBuilder, mCurrentForm, imgObserver);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.ICE_CREAM_SANDWICH; 
		// gewaltsam auf 14...
		
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.activity_main);
		this.getWindow().setFormat(PixelFormat.RGBA_8888);
		
		// On M and newer, setup waits for the permission flow unless the permission is already
		// granted. Older systems grant permissions at install, so setup and the gate run directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		    checkPermissions();
		} else {
			setup(null);
			permissions = true;
		}
		
		// mUpdateLogic is still null while the permission answer is pending, and saved state is
		// skipped in that case.
		if (savedInstanceState != null && mUpdateLogic != null) {
			mUpdateLogic.updateThemeAndManifest(savedInstanceState);
		}
	}

	public View getRootView() {
		return rootView;
	}
	
	
	
	/**
	 * Besides the lifecycle, this is called explicitly from onGlobalLayout, permission results,
	 * loadApp and the intent dialog. Each call with the gate open starts a new push registration.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();	
		
		if (permissions) {
			final Daten daten = new Daten(getApplicationContext());
			
			final EvlaliaGCMRegisterManager registerManager = new EvlaliaGCMRegisterManager(getApplicationContext(), daten);
			registerManager.registerInBackGround(new GCMRegistrationListener() {
				
				@Override
				public void onSuccess(Object result) {
					// The registration id is stored and then sent to the app's server; the outcome
					// of that second call is ignored.
					daten.setregID(((String) result));
					registerManager.registerAtThirdPartyServer(result + "",  new GCMRegistrationListener() {
						
						@Override
						public void onSuccess(Object result) {
							// everything is fine. No need of handling.
						}
						
						@Override
						public void onException(Exception e) {
							// everything is fine. No need of handling.
						}
					});
				}
				
				@Override
				public void onException(Exception e) {
					// Machen wir jetzt erst mal nix. 
				}
			});
	
			
			// Startup needs the measured size; the listener is removed first so later layout
			// passes do not start the app again.
			if (screenSize != null) {
				try {
					rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} catch (NoSuchMethodError e) {
					// removeOnGlobalLayoutListener appeared in API 16; older systems throw
					// NoSuchMethodError and only have the deprecated name.
					rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
				
				saved_screensize = new Size(screenSize.getWidth(), screenSize.getHeight());
				
				mUpdateLogic.startApp(saved_screensize, incomingIntentRequest);
				
				incomingIntentRequest = null;
			} 
		}
	}
	
	public boolean isShowSplash() {
		return showSplash;
	}
	
	public void setShowSplash(boolean showSplash) {
		this.showSplash = showSplash;
	}
	
	/**
	 * Aborts any running full content download and lets UpdateLogic write its state into outState;
	 * onCreate hands that bundle back to updateThemeAndManifest.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (mUpdateLogic != null) {
			mUpdateLogic.abortFullContentDownload();
			mUpdateLogic.rememberData(outState);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Requiring a repeat count of 0 means holding the key does not pop several layouts.
	    // WebView history is used first, then one layout is closed, and the key is consumed either
	    // way.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
	        if (getCurrentWebview() != null && getCurrentWebview().canGoBack()) {
	        	getCurrentWebview().goBack();
	        } else {
	        	closeLayout(1);
	        }
	        
	        return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}

	public ToRememberManager getRememberManager() {
		return mToRememberManager;
	}

	public ParcelableStack getViewStack() {
		return mViewStack;
	}

	/**
	 * Peeks without removing; an empty stack yields null.
	 */
	public OpenRequest getCurrentOpenRequest() {
		OpenRequest or = null;
		try {
			 or = (OpenRequest) mViewStack.peek();
		} catch (EmptyStackException e) {
			// dann nutzen wir null. Das bedeutet, dass wir noch keinen Content geladen haben.
		}
		return or;
	}

	/**
	 * Reads the "apikey" meta-data of this activity's manifest entry only when no key is set yet,
	 * and persists it. A missing component leaves API_KEY null.
	 */
	public void readAPIKeyFromManifestIfNotSet() {
		if (API_KEY == null) {
			try {
				ActivityInfo ai = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
				if (ai != null && ai.metaData != null) {

					API_KEY = (String) ai.metaData.get("apikey");
					Context context = getApplicationContext();
			    	SharedPreferences sharedPreferences = context.getSharedPreferences("PREF_PREVIEW", Context.MODE_MULTI_PROCESS);
					sharedPreferences.edit().putString("api_key", API_KEY).commit();
				}
			} catch (PackageManager.NameNotFoundException e) {
				
			}
		}
	}

	/**
	 * Fires on every layout pass while registered: it records the size, loads images now visible
	 * and tries to start the app through onResume.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onGlobalLayout() {
		screenSize = new Size(rootView.getMeasuredWidth(), rootView.getMeasuredHeight());
		imgObserver.loadVisibleImages(rootView);
		onResume();
	}

	@Override
	public void call(String number) {
		// ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
		Intent callIntent = new Intent(Intent.ACTION_DIAL);
		callIntent.setData(Uri.parse("tel:" + number));
		startActivity(callIntent);
	}

	@Override
	public void sendMail(String email_address) {
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("plain/text");
		intent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { email_address });
		// An empty chooser title; only the recipient is filled in.
		startActivity(Intent.createChooser(intent, ""));
	}

	public void handleException(Exception e) {
		mUpdateLogic.handleException(e);
	}
  
	/**
	 * Restores every saved form entry by parsing its stored string as JSON before opening. A parse
	 * error ends the loop for the remaining keys, but the layout still opens.
	 */
	private void doOpen(OpenRequest openRequest, boolean online, boolean clear_stack) {
		SharedPreferences prefs = getSharedPreferences("Formdata", Context.MODE_PRIVATE);
		try {
			java.util.Map<String, ?> formdata = prefs.getAll();
			Iterator<String> itr = formdata.keySet().iterator();
			while (itr.hasNext()) {
				String key = itr.next();
				JSONParser jp = new JSONParser();
				JSObject val = jp.parse(prefs.getString(key, ""));
				
				FormularHandler.getInstance().restore(key, val);
			}
		} catch (JSONParserException e1) {
		}
		mUpdateLogic.openLayout(openRequest, online, clear_stack);
	}
	
	/**
	 * Hashes the typed password and compares it case-insensitively with the request's password,
	 * which is therefore expected as a SHA-256 hex string. On a match with the save flag set, the
	 * expected hash (not the typed text) is stored under the password id so openLayout can skip
	 * the prompt next time; a failed save is ignored. A wrong password shows a toast, and
	 * cancelling does nothing.
	 */
	private void openWithPassword(final OpenRequest openRequest, final boolean online, final boolean clear_stack) {
		final LocalDataProvider ldp = new LocalDataProvider(this);
	
		InputDialog passwordDialog = new InputDialog("Passwort", "Bitte geben Sie das Passwort ein.", true);
		passwordDialog.showDialog(this, new InputDialog.InputDialogListener() {
			
			@Override
			public void onTextEntered(String password) {
				if (getSHA256(password).equalsIgnoreCase(openRequest.getPassword())) {
					if (openRequest.isSavePassword()) {
						try {
							ldp.savePassword(openRequest.getPasswordId(), openRequest.getPassword());
						} catch (IOException e1) {
						}
					}
					
					doOpen(openRequest, online, clear_stack);
				} else {
					Toast.makeText(MainActivity.this, "Das angegebene Passwort ist nicht korrekt.", Toast.LENGTH_LONG).show();
				}
			}
			
			@Override
			public void onCanceled() {}
		});
	}
			
	/**
	 * First persists the form values marked persistent, then decides whether a password prompt is
	 * needed before doOpen.
	 */
	@Override
	public void openLayout(final OpenRequest openRequest, final boolean online, final boolean clear_stack) {
		// persistence: am Ende eines Layout/Contents popupliste komplett ablegen bei Formulare
		HashMap<String, Object> persistenceList = FormularHandler.getInstance().getPersistentValues();
		Set<String> keys = persistenceList.keySet();
		Iterator<String> itr = keys.iterator();
		
		SharedPreferences prefs = this.getSharedPreferences("Formdata", Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = prefs.edit();
		while (itr.hasNext()) {
			String key = itr.next();
			// Values are stored with toString, and doOpen parses each one back as JSON.
			editor.putString(key, persistenceList.get(key).toString());
		}

		editor.commit();
		
		
		final LocalDataProvider ldp = new LocalDataProvider(this);
		if (openRequest.getPassword() != null) {
			if (openRequest.getPasswordId() != null) {
				try {
					String pw = ldp.readPassword(openRequest.getPasswordId());
					// The saved hash must equal the required one; a match opens without prompting.
					if (pw.equalsIgnoreCase(openRequest.getPassword())) {
						doOpen(openRequest, online, clear_stack);
					} else {
						// PW unterscheiden sich, trotzdem nochmal fragen....
						openWithPassword(openRequest, online, clear_stack);
					}
				} catch (IOException e) {
					// PW nicht gefunden, aber vllt. noch nicht gespeichert
					// Also mal fragen
					openWithPassword(openRequest, online, clear_stack);
				}
			} else {
				// weil wir keine Id haben zum ablegen mal fragen.
				openWithPassword(openRequest, online, clear_stack);
			}
		} else {
			// brauchen kein Passwort, also lassen wir IN ruhe
			doOpen(openRequest, online, clear_stack);
		}

	}

	@Override
	public void open(OpenAction openAction) {
		mUpdateLogic.open(openAction);
	}

	@Override
	public void check(String id) {
		mCurrentForm.toggleCheckBox(id);
	}
	
	@Override
	public void next(final OpenRequest openRequest, boolean online) {
		try {
			HashMap<String, String> form = mCurrentForm.buildForm(
					FormularHandler.getInstance());
			Set<String> keys = form.keySet();
			Iterator<String> itr = keys.iterator();
			while (itr.hasNext()) {
				String key = itr.next();
				openRequest.addParameter(key, form.get(key));
			}
			openRequest.setOnlineModule(online);
			mUpdateLogic.openLayout(openRequest, online, false);
		} catch (final Exception e) {
				runOnUiThread(new Runnable() { 
	   		    
	   		    @Override
	   		    public void run() {
	   		    	Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
	   		    }
	   		});
		}
	}

	/**
	 * The loader belongs to a HeaderFooterLayout that must be the root's first child; with any
	 * other child these loader methods do nothing or report false.
	 */
	public void hideLoading() {
		if (rootView != null) {
			View v = rootView.getChildAt(0);
			if (v != null && v instanceof HeaderFooterLayout) {
				HeaderFooterLayout hfl = (HeaderFooterLayout) v;
				hfl.hideLoading();
			}
		}
	}
	
	public boolean isShowingLoader() {
		boolean returnVal = false;
		
		if (rootView != null) {
			View v = rootView.getChildAt(0);
			if (v != null && v instanceof HeaderFooterLayout) {
				HeaderFooterLayout hfl = (HeaderFooterLayout) v;
				returnVal = hfl.isShowingLoading();
			}
		}
		
		return returnVal;
	}
	
	public void showLoading() {
		if (rootView != null) {
			View v = rootView.getChildAt(0);
			if (v != null && v instanceof HeaderFooterLayout) {
				HeaderFooterLayout hfl = (HeaderFooterLayout) v;
				hfl.showLoading();
			}
		}
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		if (mCurrentWebview != null) {
			mCurrentWebview.onPause();
		}		
				
	}

	/**
	 * Persists form values, drops background state, then steps back in the WebView if it has
	 * history, otherwise lets UpdateLogic close count layouts.
	 */
	@Override
	public void closeLayout(final int count) {
		// persistence: am Ende eines Layout/Contents popupliste komplett ablegen bei Formulare
		HashMap<String, Object> persistenceList = FormularHandler.getInstance().getPersistentValues();
		Set<String> keys = persistenceList.keySet();
		Iterator<String> itr = keys.iterator();
		
		SharedPreferences prefs = this.getSharedPreferences("Formdata", Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = prefs.edit();
		while (itr.hasNext()) {
			String key = itr.next();
			editor.putString(key, persistenceList.get(key).toString());
		}

		editor.commit();
		
		bgManager.forgetAll();
			
		if (mCurrentWebview != null && mCurrentWebview.canGoBack()) {
			mCurrentWebview.goBack();
		} else {
			mUpdateLogic.closeLayout(count);
		}
		
	}

	/**
	 * Builds the current form; on failure a toast shows the message and nothing is sent. The URL
	 * targets the form's own module type and id.
	 */
	@Override
	public void sendForm() {

		HashMap<String, String> map = null;
		try {
			map = mCurrentForm.buildForm(
					FormularHandler.getInstance());
		} catch (Exception e) {

		   	Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			
			return;
		}
		 
		HTTPSPostClient hpc = new HTTPSPostClient(new HTTPSPostClient.HTTPSRequestListener() {

			@Override
			public void handleException(Exception e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), "Es ist ein Fehler aufgetreten. Bitte versuchen Sie es später erneut.", Toast.LENGTH_LONG).show();
					}
				});
			}

			@Override
			public void onRequestFinished(String response) {
			    Toast.makeText(getApplicationContext(), "Ihre Anfrage wurde erfolgreich übermittelt!", Toast.LENGTH_LONG).show();
			}
		}, new UserAgentProvider(getApplicationContext()),map);
		
		
		String url = REST_URL + "/" + mCurrentForm.getModuleType() + "/" 
				+ mCurrentForm.getID() + "?api_key=" + API_KEY;

		hpc.execute(url);
	}

	@Override
	public void openURL(String url) {
		if (!url.startsWith("http://") && !url.startsWith("https://"))
		   url = "http://" + url;
		
		JSObject content = new JSObject();
		// short URLs are used as title unshortened
		content.put("title", url.length() > 15 ? url.substring(0, 15) + "..." : url);
		content.put("url", url);
		
		
		// A synthetic full-size WebView layout whose content refers to the "url" field above; it
		// is opened online without clearing the stack.
		JSObject layout = new JSObject();
		layout.put("type", "WebView");
		layout.put("width", "100%");
		layout.put("height", "100%");
		layout.put("content", "@url");
		
		OpenRequest or = new OpenRequest(null, content);
		or.setLayout(layout);
		or.setModuleType("web");
		
		openLayout(or, true, false);
	}

	@Override
	public void removeUnusedData() {
		// Nothing is removed on the first start.
		if (!mVersionManager.isFirstStart()) {
			((RESTDataProvider) mDataProvider).removeUnusedData();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void showError(final String message) {
		// Replaces the whole root content with the no-internet layout and shows the message. It is
		// posted to the UI thread so it can be called from callbacks on other threads.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				rootView.removeAllViews();
				rootView.addView(getLayoutInflater().inflate(R.layout.no_internet, null));
				TextView tv = (TextView) rootView.findViewById(R.id.inetchecktxt);
				
				tv.setText(message);
			}
		});
	}

	@Override
	public void toggle(OpenRequest openRequest, String orientation) {
		mUpdateLogic.toggle(openRequest,orientation);
	}

	@Override
	public void closeToggleView() {
		mUpdateLogic.closeToggleView();
	}

	@Override
	public void conditionalAction(ConditionalAction conditionalAction,
			ActionParser actionParser, View v, MotionEvent e) {
		mUpdateLogic.conditionalAction(conditionalAction, actionParser, v, e);
	}

	@Override
	public void reserveCoupon(String module_id, String coupon_id, CouponView couponView) {
		mUpdateLogic.reserveCoupon(module_id, coupon_id, couponView);
	}

	@Override
	public void useCoupon(String coupon_id, boolean delete_status,
			CouponView couponView, String dialog_text) {
		mUpdateLogic.useCoupon(coupon_id, delete_status, couponView, dialog_text);
	}
	
	/**
	 * Guarantees a trailing slash, so file names can be appended directly.
	 */
	private String getFilesDirWithSeperator() {
		String path = getApplicationContext().getFilesDir().getAbsolutePath();
		if (!path.endsWith("/")) {
			path += "/";
		}
		return path;
	}

	/**
	 * An IOException from starting the camera goes to UpdateLogic's error handling; the picture
	 * itself arrives in onActivityResult.
	 */
	@Override
	public void takePhoto(String module_id) {
		try {
			mPhotoTaker.takePhoto(module_id,this);
		} catch (IOException e) {
			mUpdateLogic.handleException(e);
		}
	}

	/**
	 * Deletion happens only after the user confirms; the view and touch event are passed on so
	 * UpdateLogic can run the next action.
	 */
	@Override
	public void removeFile(final String content_id, final String file_id, final JSObject nextAction, final View v, final MotionEvent e) {
		YesNoDialogFragment yndf = new YesNoDialogFragment();
		yndf.setArguments("Datei löschen", "Wollen Sie diese Datei wirklich löschen ? ", "Ja" , "Nein", new YesNoDialogFragment.YesNoDialogListener() {
			
			@Override
			public void onDialogClick(boolean positive) {
				if (positive) {
					mUpdateLogic.removeFile(content_id, file_id, nextAction, v, e);
				}
			}
		}, this);
		
		yndf.show(getSupportFragmentManager(), "YesNoDialog");
	}
	
	@Override
	public void evaluate(final String module_type, final String ref_content, final String ref_layout, final JSObject next_action, final View v, final MotionEvent e) {
		// Loads the module's content, lets FormularHandler evaluate its "evaluate_content" against
		// the entered answers, and opens the result with the module's title in ref_layout, offline
		// and without clearing the stack.
		ContentRequest cr = new ContentRequest(module_type, ref_content);
		mDataProvider.loadModule(cr, new DataProvider.DataListener() {
			
			@Override
			public void onDataLoaded(String id, String data) {
				try {
					JSONParser parser = new JSONParser();
					JSObject content = parser.parse(data);
					JSObject evaluate_content = (JSObject) content.get("evaluate_content");
					
					JSObject evaluation = FormularHandler.getInstance().evaluate(evaluate_content, module_type, ref_content);
					
					evaluation.put("title", content.get("title"));
					OpenRequest or = new OpenRequest(ref_layout, evaluation);
					openLayout(or, false, false);
					
					// setz den score via next_action:
					JSArray params = new JSArray();
					JSObject score = new JSObject();
					score.put("key", "score");
					score.put("value", evaluation.get("score"));
					params.add(score);
					
					if (next_action != null) {
						next_action.put("params", params); // überschreibt ne eventuelle Liste...
						mActionParser.parseAction(next_action).onTouch(v, e);
					}
				} catch (JSONParserException e) {
					onException(id, e);
				}
			}
			
			@Override
			public void onException(String id, Exception e) {
				handleException(e);
			}
		});
	}

	
	/**
	 * Converts the file to gray and then scales it to cover a 600x600 box.
	 */
	private Bitmap convertBitmapFileToGrayScaleBitmap(String path) {
		Bitmap gray = toGrayscale(BitmapFactory.decodeFile(path));
		return getResizedBitmapForImageView(gray, new Size(600,600));
	}
	
	/**
	 * The prefix is the current time in milliseconds; createTempFile appends its own unique digits
	 * and the ".png" suffix inside the public Pictures folder.
	 */
	private File createImageFile() throws IOException {
	    // Create an image file name
	    String filename = new Date().getTime()  + "";
	    File storageDir = Environment.getExternalStoragePublicDirectory(
	            Environment.DIRECTORY_PICTURES);
	    File image = File.createTempFile(
	        filename,  /* prefix */
	        ".png",         /* suffix */
	        storageDir      /* directory */
	    );
	    
	    return image;
	}

	public String getFontFilePath(String font_id) {
		return mUpdateLogic.getFontFilePath(font_id);
	}
	
	/**
	 * Draws the original through a saturation-0 color matrix, which maps each pixel to a gray of
	 * its luminance. The copy keeps the original size, and RGB_565 keeps no alpha channel.
	 */
	public Bitmap toGrayscale(Bitmap bmpOriginal)
    {        
        int height = bmpOriginal.getHeight();
        int width = bmpOriginal.getWidth();    
    
        // Create a mutable empty bitmap
        Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

        // create a canvas so that we can draw the bmpOriginal from a paint to a bmpGrayscale 
        Canvas c = new Canvas(bmpGrayscale);

        // Create a paint with a ColorMatrixFilter
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);

        // Draw a BMP with the paint 
        c.drawBitmap(bmpOriginal, 0, 0, paint);

        return bmpGrayscale;
    }
	
	/**
	 * Needs the online state and valid visible fields; otherwise it reports an error or a toast
	 * and returns before sending anything.
	 */
	@Override
	public void sendFormData(final String module_type, final String ref_content, String enctype, HashMap<String, String> params) {
		if (!mUpdateLogic.isOnline()) {
			handleException(new OnlineRequiredException());
		} else {
			try {
				boolean formValid = FormularHandler.getInstance().checkVisibleValid(rootView);
				if (!formValid) {
					Toast.makeText(getApplicationContext(), "Bitte füllen Sie die Pflichtfelder aus.", Toast.LENGTH_LONG).show();
					return;
				}
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				return;
			}	
			
			// Multipart: explicit params are entered first and form fields afterwards, so a form
			// field with the same name replaces a param.
			if (enctype != null && enctype.equalsIgnoreCase("multipart")) {
				final HashMap<String, JSObject> postParamDescription = new HashMap<String, JSObject>();
				HashMap<String, String> contentList = FormularHandler.getInstance().getFormContentList(module_type, ref_content);
				Set<String> keys = contentList.keySet();
				
				if (params != null && !params.isEmpty()) {
					Iterator<String> keysIt = params.keySet().iterator();
					while (keysIt.hasNext()) {
						String key = keysIt.next();
						
						JSObject postParam = new JSObject();
						postParam.put("name", key);
						postParam.put("mimetype", "text/plain");
						postParam.put("value", params.get(key));
						
						postParamDescription.put(key, postParam);
					}
				}
				
				Iterator<String> keyit = keys.iterator();
				while (keyit.hasNext()) {
					String key = keyit.next();
					
					JSObject postParam = new JSObject();
					postParam.put("name", key);

					// Keys starting with "image", such as "image_1", hold file paths. Each is
					// shrunk to fit 600x600, turned gray, written as PNG to the Pictures folder,
					// and sent by that new file's path. If any step fails, the entry has no value.
					if (key.startsWith("image")) {
						// content is a path to image
						postParam.put("mimetype", "image/png");
						
						try {
							Bitmap in = decodeSampledBitmapFromInputStream(new File(contentList.get(key)), 600, 600);
							in = getResizedBitmapForImageViewMax(in, new Size(600,600));
							in = toGrayscale(in);
							
							File out= createImageFile();
							FileOutputStream fos = new FileOutputStream(out);
							in.compress(Bitmap.CompressFormat.PNG, 100, fos);
							fos.close();
							postParam.put("value", out.getAbsolutePath());
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						// content is normal string
						postParam.put("mimetype", "text/plain");
						postParam.put("value", contentList.get(key));
					}
					
					postParamDescription.put(key, postParam);
				}
				
				String url = REST_URL + "/" + module_type + '/' + ref_content + "?api_key=" + API_KEY;
						
				MultipartPostRequester requester = new MultipartPostRequester();
				// The dialog cannot be cancelled; it stays up until the request finishes or fails.
				final ProgressDialog mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setMessage("Sende Daten...");
				mProgressDialog.setIndeterminate(false);
				mProgressDialog.setMax(100);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
				requester.doRequest(url, postParamDescription, new MultipartPostRequester.MultipartPostRequestListener() {
					
					@Override
					public void onFinished(String response) {
						runOnUiThread(new Runnable(){

							@Override
							public void run() {
								mProgressDialog.dismiss();
								Toast.makeText(getApplicationContext(), "Die Daten wurden erfolgreich übermittelt.", Toast.LENGTH_LONG).show();
							}
							
						});
						
						// After success or failure the form layout is closed.
						closeLayout(1);
					}
					
					@Override
					public void onProgress(final Float percent) {
						runOnUiThread(new Runnable(){

							@Override
							public void run() {
								// The percent arrives as a fraction: 0.42 becomes 42 on the 0 to
								// 100 bar.
								mProgressDialog.setProgress((int) (100*percent));
							}
							
						});			
					}
					
					@Override
					public void onException(Exception e) {
						runOnUiThread(new Runnable() { 
							
						    @Override
						     public void run() {
								mProgressDialog.dismiss();
						    	Toast.makeText(getApplicationContext(), "Es ist ein Fehler aufgetreten. Bitte versuchen Sie es später erneut.", Toast.LENGTH_LONG).show();
						    }
						});
						
						closeLayout(1);
					}
				}, new UserAgentProvider(getApplicationContext()));
			} else {
				// Plain post: params are put after the form values, so here a param replaces a
				// form field of the same name.
				HashMap<String, String> map = FormularHandler.getInstance().getFormContentList(module_type, ref_content);
				
				if (params != null) {
					Iterator<String> keysIt = params.keySet().iterator();
					while (keysIt.hasNext()) {
						String key = keysIt.next();
						map.put(key, params.get(key));
					}
				}
				 
				HTTPSPostClient hpc = new HTTPSPostClient(new HTTPSPostClient.HTTPSRequestListener() {

					@Override
					public void handleException(Exception e) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), "Es ist ein Fehler aufgetreten. Bitte versuchen Sie es später erneut.", Toast.LENGTH_LONG).show();
							}
						});
					}

					@Override
					public void onRequestFinished(String response) {
					    // The success toast shows the server's response text.
					    Toast.makeText(getApplicationContext(), "Ihre Anfrage wurde erfolgreich übermittelt! " + response, Toast.LENGTH_LONG).show();
					}
				}, new UserAgentProvider(getApplicationContext()),map);
				
				String url = REST_URL + "/" + module_type + '/' + ref_content + "?api_key=" + API_KEY;

				hpc.execute(url);
			}
		}
		
	}
	
	/**
	 * Shows the server response as the content of ref_layout, tagged with module type and content
	 * id, and opens it offline without clearing the stack.
	 */
	private void handlePostResult(String module_type, String ref_layout, String ref_content, JSObject content) {
		OpenRequest or = new OpenRequest(ref_layout, content);
		or.setModuleType(module_type);
		or.setContentID(ref_content);
		openLayout(or, false, false);	
	}
	
	/**
	 * Unlike sendFormData, the form values come from the request on top of the stack, so the stack
	 * must not be empty; the response then opens ref_layout through handlePostResult.
	 */
	@Override
	public void postFormData( final String module_type, final String ref_layout, final String ref_content,String enctype, HashMap<String, String> params) {
		if (!mUpdateLogic.isOnline()) {
			handleException(new OnlineRequiredException());
		} else {
			try {
				boolean formValid = FormularHandler.getInstance().checkVisibleValid(rootView);
				if (!formValid) {
					Toast.makeText(getApplicationContext(), "Bitte füllen Sie die Pflichtfelder aus.", Toast.LENGTH_LONG).show();
					return;
				}
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				return;
			}	
			
			OpenRequest currentOpenRequest = getCurrentOpenRequest();
			if (enctype != null && enctype.equalsIgnoreCase("multipart")) {
				showLoading();
				final HashMap<String, JSObject> postParamDescription = new HashMap<String, JSObject>();
				HashMap<String, String> contentList = FormularHandler.getInstance().getFormContentList(currentOpenRequest.getModuleType(), currentOpenRequest.getContentID());
						
				if (params != null && !params.isEmpty()) {
					Iterator<String> keysIt = params.keySet().iterator();
					while (keysIt.hasNext()) {
						String key = keysIt.next();
						// Params overwrite form fields of the same name before the single pass
						// below.
						contentList.put(key, params.get(key));
					}
				}
				
				
				
				Set<String> keys = contentList.keySet();
				
				Iterator<String> keyit = keys.iterator();
				while (keyit.hasNext()) {
					String key = keyit.next();
					
					JSObject postParam = new JSObject();
					postParam.put("name", key);

					if (key.startsWith("image")) {
						// content is a path to image
						postParam.put("mimetype", "image/png");
						
						try {
							Bitmap in = decodeSampledBitmapFromInputStream(new File(contentList.get(key)), 600, 600);
							in = getResizedBitmapForImageViewMax(in, new Size(600,600));
							
							in = toGrayscale(in);
							
							File out= createImageFile();
							FileOutputStream fos = new FileOutputStream(out);
							in.compress(Bitmap.CompressFormat.PNG, 100, fos);
							fos.close();
							postParam.put("value", out.getAbsolutePath());
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						// content is normal string
						postParam.put("mimetype", "text/plain");
						postParam.put("value", contentList.get(key));
					}
					
					postParamDescription.put(key, postParam);
				}
				
				
				String url = REST_URL + "/" + module_type + '/' + ref_content + "?api_key=" + API_KEY;
						
				MultipartPostRequester requester = new MultipartPostRequester();
				requester.doRequest(url, postParamDescription, new MultipartPostRequester.MultipartPostRequestListener() {
					
					@Override
					public void onFinished(String response) {
						runOnUiThread(new Runnable() { 
						    @Override
						    public void run() {
								hideLoading();
						    }
						});
						
						try {
							JSONParser jp = new JSONParser();
							// A response that is not valid JSON is routed to onException like a
							// failed request.
							handlePostResult(module_type, ref_layout, ref_content, jp.parse(response));
						}  catch (JSONParserException e) {
							onException(e);
						}
					}
					
					@Override
					public void onProgress(final Float percent) {
					}
					
					@Override
					public void onException(final Exception e) {
						runOnUiThread(new Runnable() { 
						     @Override
						     public void run() {
									String msg;
									// the server may send the error text as JSON in the "err" field
									if (e.getMessage() != null) {
										try {
											JSONParser jp = new JSONParser();
											JSObject jsonObj = jp.parse(e.getMessage());
											msg = (String) jsonObj.get("err");
										} catch (JSONParserException e1) {
											msg = e.getMessage();
										}
									} else {
										msg = "Es ist ein Fehler aufgetreten. Bitte versuchen Sie es später erneut.";
									}
						    	
						    	// The parsed or raw message is shown only for exceptions of type
						    	// showableException; others get the generic text. Every failure
						    	// then closes the form layout.
						    	if (e instanceof showableException)
						    		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show(); 
						    	else 
						    		Toast.makeText(getApplicationContext(), "Es ist ein Fehler aufgetreten. Bitte versuchen Sie es später erneut.", Toast.LENGTH_LONG).show();
						    	closeLayout(1);
						    } 
						});
					}
				}, new UserAgentProvider(getApplicationContext()));
			} else {
				HashMap<String, String> map = FormularHandler.getInstance().getFormContentList(currentOpenRequest.getModuleType(), currentOpenRequest.getContentID());
				
				if (params != null) {
					Iterator<String> keysIt = params.keySet().iterator();
					while (keysIt.hasNext()) {
						String key = keysIt.next();
						map.put(key, params.get(key));
					}
				}
				 
				showLoading();
				// The loader is hidden on both outcomes. Failures show the exception's message,
				// and a response that cannot be parsed goes through the same handler.
				HTTPSPostClient hpc = new HTTPSPostClient(new HTTPSPostClient.HTTPSRequestListener() {

					@Override
					public void handleException(final Exception e) {
						runOnUiThread(new Runnable() { 
						    
						    @Override
						    public void run() {
								hideLoading();
								Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
						    }
						});
					}

					@Override
					public void onRequestFinished(String response) {
						try {
							runOnUiThread(new Runnable() { 
							    
							    @Override
							    public void run() {
							    	hideLoading();
							    }
							});
							
							
							JSONParser jp = new JSONParser();
							handlePostResult(module_type, ref_layout, ref_content, jp.parse(response));
						}  catch (JSONParserException e) {
							handleException(e);
						}
					}
				}, new UserAgentProvider(getApplicationContext()),map);
				
				String url = REST_URL + "/" + module_type + '/' + ref_content + "?api_key=" + API_KEY;

				hpc.execute(url);
			}
		}
	}

	/**
	 * Example: lat 52.5, lon 13.4, label "Hall" gives "geo:52.5,13.4?q=52.5%2C13.4(Hall)&z=16",
	 * since Uri.encode escapes the comma but leaves parentheses. z=16 is the map zoom.
	 */
	@Override
	public void openMap(Double lat, Double lon, String label) {
		String uriBegin = "geo:" + lat + "," + lon;
		String query = lat + "," + lon + "(" + label + ")";
		String encodedQuery = Uri.encode(query);
		String uriString = uriBegin + "?q=" + encodedQuery + "&z=16";
		Uri uri = Uri.parse(uriString);
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
		// Starting an activity from the application context requires FLAG_ACTIVITY_NEW_TASK.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getApplicationContext().startActivity(intent);
	}

	/**
	 * Posts the top request's form content as search fields and opens the JSON result in
	 * ref_layout with method "open". The URL takes module_type from the argument but the content
	 * id from the stack top, so the stack must not be empty.
	 */
	@Override
	public void search(final String ref_layout, final String module_type) {
		if (!mUpdateLogic.isOnline()) {
			handleException(new OnlineRequiredException());
		} else {
			HashMap<String, String> searchList = FormularHandler.getInstance().getFormContentList(getCurrentOpenRequest().getModuleType(), getCurrentOpenRequest().getContentID());
			HTTPSPostClient hpc = new HTTPSPostClient(new HTTPSPostClient.HTTPSRequestListener() {

				@Override
				public void handleException(Exception e) {
					mUpdateLogic.handleException(e);
				}

				@Override
				public void onRequestFinished(String response) {
					try {
						JSONParser jp = new JSONParser();
						JSObject searchResult =  jp.parse(response);
						OpenRequest or = new OpenRequest(ref_layout, searchResult);
						or.setModuleType(module_type);
						or.setMethod("open");
						openLayout(or, false, false);
					} catch (JSONParserException e) {
						handleException(e);
					}
				}
			}, new UserAgentProvider(getApplicationContext()), searchList);
			
			runOnUiThread(new Runnable() { 
				    
			    @Override
			    public void run() {
			    	showLoading();
			    }
			});
			String url = REST_URL + "/" + module_type + "/" + getCurrentOpenRequest().getContentID() + "?api_key=" + API_KEY;
			hpc.execute(url);
		}
	}
	
	@Override
	public void share(String txt) {
		mUpdateLogic.share(txt);
	}
	
	/**
	 * Clears local data. The manifest key is read only if API_KEY is null, and the resulting key
	 * is handed to the data provider.
	 */
	public void resetData() {
		LocalDataProvider ldp = new LocalDataProvider(this);
		ldp.resetData();
		
		readAPIKeyFromManifestIfNotSet();
		
		((NewRESTDataProvider) mDataProvider).setApi_key(API_KEY);
	}

	/**
	 * Switching to the stored key only clears the stack and rebuilds; any other key first wipes
	 * local data and persists the new key. In both cases screenSize is restored from the saved
	 * copy so onResume starts at once instead of waiting for a layout pass. api_key must not be
	 * null.
	 */
	@Override
	public void loadApp(final String api_key) {
		Context context = getApplicationContext();
    	SharedPreferences sharedPreferences = context.getSharedPreferences("PREF_PREVIEW", Context.MODE_MULTI_PROCESS);
		
		if (api_key.equals(sharedPreferences.getString("api_key", ""))) {
			// The stack is cleared on the current UpdateLogic before setup replaces it with a new
			// instance.
			mUpdateLogic.clearStack();
			setup(api_key);
			screenSize = saved_screensize;
			onResume();
		} else {
			LocalDataProvider ldp = new LocalDataProvider(MainActivity.this);
			
			ldp.resetData();
			
			sharedPreferences.edit().putString("api_key", api_key).commit();
			API_KEY = api_key;
			// clear stack
			mUpdateLogic.clearStack();
			
			setup(api_key);
			
			screenSize = saved_screensize;
			onResume();
		}
	}


	/**
	 * Finds the view tagged "backBtn" on the UI thread; INVISIBLE hides it but keeps its space in
	 * the layout.
	 */
	public void hideBackButton() {
		runOnUiThread(new Runnable() {

			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				@SuppressWarnings("deprecation")
				View backBtn = rootView.findViewWithTag("backBtn");
				if (backBtn != null) {
					backBtn.setVisibility(View.INVISIBLE);
				}	
			}
		});
	}
}
