/*
 * Lets the user enter a preview code, trades it with the backend for an API key and opens
 * MainActivity with that key. onCreate starts push registration in the background and wires both
 * the keyboard's Done action and the button to submitPreviewCode. That method compares the entered
 * code with the one saved under "preview_code". A changed code is sent to the preview endpoint,
 * while an unchanged code reuses the stored "api_key". When the server returns a key, the files
 * directory is wiped and push registration is dropped before the code and key are saved.
 */
package de.evlalia.ostarena;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.priratra.gcm.GCMRegistrationListener;
import de.priratra.json.JSONParser;
import de.priratra.json.JSONParserException;
import de.priratra.json.JSObject;

import java.io.File;
import java.io.IOException;

public class PreviewActivity extends FragmentActivity {
	private static final String PREF_PREVIEW = "PREF_PREVIEW";
	/**
	 * Created in onCreate with the application context, and told to unregister whenever
	 * submitPreviewCode discards stored data.
	 */
	private EvlaliaGCMRegisterManager mRegisterManager; 

	/**
	 * Returns false when there is no active network, and true only while it is connected or still
	 * connecting.
	 */
	protected boolean isOnline() {
	    ConnectivityManager cm =
        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	        return true;
	    }
	    return false;
	}
	
    @Override  
    protected void onCreate(Bundle savedInstanceState)  
    {  
        super.onCreate(savedInstanceState);  
        // Window features have to be requested before setContentView adds the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.preview); 
        this.mRegisterManager = new EvlaliaGCMRegisterManager(this.getApplicationContext(), null);
        // Both callbacks are empty, so neither success nor failure of the registration changes
        // anything on this screen.
        this.mRegisterManager.registerInBackGround(new GCMRegistrationListener() {
			
			@Override
			public void onSuccess(Object obj) {
			}
			
			@Override
			public void onException(Exception e) {
			}
		});
        
        final EditText previewCode = (EditText) findViewById(R.id.previewCode);
        // Prefills the code last saved together with a key, or leaves the field empty when none
        // was saved.
        previewCode.setText(this.getPreferences().getString("preview_code", ""));
        previewCode.setLines(1);
        previewCode.setSingleLine(true);
        final  Button btnPreview = (Button) findViewById(R.id.btnpreview);
        previewCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Done action is consumed; returning false leaves every other action to
				// the default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					PreviewActivity.this.submitPreviewCode();
					return true;
				}
				return false;
			}
		});
        btnPreview.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				PreviewActivity.this.submitPreviewCode();
			}
		});
    }  
    
    private void submitPreviewCode() {
    	final EditText previewCode = (EditText) findViewById(R.id.previewCode);
    	final String code = previewCode.getText().toString();
    	// The check below makes sure the base ends in a slash, so "preview/" can be appended
    	// directly.
    	String baseUri = "https://api.backend.example:8080/api";
    	if(!baseUri.endsWith("/")) {
    		baseUri += "/";
    	}
    			
		// A code that differs from the saved one goes to the server, and a matching code skips the
		// request. On first start an empty field equals the default "" and so takes the second
		// branch.
		if(!(this.getPreferences().getString("preview_code", "")).equals(previewCode.getText().toString())) {
			HTTPSClient client = new HTTPSClient(new HTTPSClient.HTTPSRequestListener() {
				
				@Override
				public void onRequestFinished(String data) {
					try { 
						JSObject analyzedResults = new JSONParser().parse(data);
						String api_key = (String) analyzedResults.get("api_key");
						// A response without an "api_key" field gets the same message as an
						// unknown code.
						if(api_key != null) {
							//All personalized data has to be deleted
							PreviewActivity.this.clearAllData();
							PreviewActivity.this.getPreferences().edit().remove("api_key");
							PreviewActivity.this.mRegisterManager.unregister();
							//save 
							PreviewActivity.this.getPreferences().edit().putString("preview_code", code).commit();
							PreviewActivity.this.getPreferences().edit().putString("api_key", api_key).commit();
							PreviewActivity.this.startPreviewApp(api_key);
						} else {
							Toast.makeText(PreviewActivity.this.getApplicationContext(), "Der angegebene Vorschau-Code existiert nicht.", Toast.LENGTH_LONG).show();;
						}
					} catch (JSONParserException e) {
						Toast.makeText(PreviewActivity.this.getApplicationContext(), "Die Antwort vom Server hat ein ung\u00fcltiges Format. Bitte versuchen Sie es sp\u00e4ter erneut.", Toast.LENGTH_LONG).show();
					}
				}
				
				@Override
				public void handleException(final Exception e) {
					// Posts to the UI thread so the toast can be shown wherever the listener is
					// called from.
					PreviewActivity.this.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// ResourceNotFoundException is tested before IOException and shares
							// the unknown-code message; any other IOException is reported as an
							// unreachable server.
							if(e instanceof ResourceNotFoundException) {
								Toast.makeText(PreviewActivity.this.getApplicationContext(), "Der angegebene Vorschau-Code existiert nicht.", Toast.LENGTH_LONG).show();
							} else if(e instanceof IOException) {
								Toast.makeText(PreviewActivity.this.getApplicationContext(), "Der Server ist leider nicht erreichbar. Bitte versuchen Sie es sp\u00e4ter erneut", Toast.LENGTH_LONG).show();; 
							} else {
								if(e.getMessage() != null) {
									Toast.makeText(PreviewActivity.this.getApplicationContext(), "Ein unbekannter Fehler ist aufgetreten: " + e.getMessage(), Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(PreviewActivity.this.getApplicationContext(), "Ein unbekannter Fehler ist aufgetreten!", Toast.LENGTH_LONG).show();
								}
							}
						}
					});
				}
			}, new UserAgentProvider(getApplicationContext()));
			
			// Offline, no request is made and nothing is saved, so the next attempt goes through
			// the server again.
			if(this.isOnline()) {
				// the code is user input, encode it so it stays a single path segment
				client.execute(new String[]{(baseUri + "preview/" + Uri.encode(code))});
			} else {
				this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(PreviewActivity.this.getApplicationContext(), "Bitte \u00fcberpr\u00fcfen Sie ihre Internetverbindung.", Toast.LENGTH_LONG).show();
					}
				});
			}
		} else {
			// Same code as last time: the key saved with it is reused without asking the server.
			String key = this.getPreferences().getString("api_key", null);
			if(key != null) { 
				this.getPreferences().edit().putString("preview_code", previewCode.getText().toString()).commit();
				this.getPreferences().edit().putString("api_key", key).commit();
				this.startPreviewApp(key);
			} else {
				// No key is stored for this code, for example an empty field before any key was
				// saved. Data and push registration are dropped, the field is cleared and the user
				// is asked for a code.
				this.clearAllData();
				this.getPreferences().edit().remove("api_key");
				this.mRegisterManager.unregister();
				
				previewCode.setText("");
				this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(PreviewActivity.this.getApplicationContext(), "Bitte geben Sie den Vorschau-Code ein.", Toast.LENGTH_LONG).show();
					}
				});
			}
		}
    }
    
    private SharedPreferences getPreferences() {
		// Code and key live in the preferences file "PREF_PREVIEW", which PushNotificationService
		// also opens by name to read "api_key".
		return getApplicationContext().getSharedPreferences(PREF_PREVIEW, Context.MODE_MULTI_PROCESS);
    } 
    
    private void startPreviewApp(String api_key) {
    	Intent intent = new Intent(this, MainActivity.class);
    	// MainActivity receives the key as the "api_key" extra.
    	intent.putExtra("api_key", api_key);
		startActivity(intent);
    }
    
	public void clearAllData() {
		// Removes the app's internal files directory together with everything in it.
		File dir = new File(this.getFilesDirWithSeperator());
		this.deleteDir(dir);
	}
	
	/**
	 * Recurses depth-first, deleting plain files and then each emptied directory. A path that is
	 * not a directory is left untouched.
	 */
	public void deleteDir(File dir) {
		if (dir.isDirectory()) {
			File[] children = dir.listFiles();
			for (File f : children) {
				if (f.isDirectory()) {
					deleteDir(f);
				} else {
					f.delete();
				}
			}
			dir.delete();
		}
	}
    
	/**
	 * Appends "/" only when the absolute path does not already end with one.
	 */
	private String getFilesDirWithSeperator() {
		String path = getApplicationContext().getFilesDir().getAbsolutePath();
		if (!path.endsWith("/")) {
			path += "/";
		}
		return path;
	}
	
}
