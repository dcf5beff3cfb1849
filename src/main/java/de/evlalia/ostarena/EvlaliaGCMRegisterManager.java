/*
 * Reports this device's push registration token to a push service over HTTPS and removes it again,
 * as the two server hooks of RegisterGCMManager. Both send a POST with the platform name and the
 * token, parse the JSON reply and read its "status". The listener gets onSuccess only for the
 * expected status; any other status, a parse error or a request error reaches onException.
 */
package de.evlalia.ostarena;

import android.content.Context;

import de.priratra.gcm.DatenInterface;
import de.priratra.gcm.GCMRegistrationListener;
import de.priratra.gcm.RegisterGCMManager;
import de.priratra.json.JSONParser;
import de.priratra.json.JSONParserException;
import de.priratra.json.JSObject;

import java.util.HashMap;

public class EvlaliaGCMRegisterManager extends RegisterGCMManager
{

	private Context mContext;
    public EvlaliaGCMRegisterManager(Context context, DatenInterface daten)
    {
		super(context, daten);
		mContext = context;
	}
    @Override
	protected void registerAtThirdPartyServer(String regID,
			final GCMRegistrationListener listener)
	{		
		HashMap<String, String> postData = new HashMap<String, String>();
		postData.put("os", "Android");
		postData.put("device_token", regID);
		HTTPSPostClient hpc = new HTTPSPostClient(new HTTPSPostClient.HTTPSRequestListener()
		{
			
			@Override
			public void onRequestFinished(String response)
			{
				JSONParser jparser = new JSONParser();
				JSObject obj;
				try
				{
					obj = jparser.parse(response);
					String stat = (String) obj.get("status");
					// The status compare ignores case; a missing status becomes an exception whose
					// message is null.
					if (stat != null && stat.toLowerCase().equals("registered"))
						listener.onSuccess(response);
					else
						listener.onException(new Exception(stat));
				}
				catch (JSONParserException e)
				{
					listener.onException(e);
				}
			}
			
			@Override
			public void handleException(Exception e)
			{
				listener.onException(e);
			}
		}, new UserAgentProvider(mContext), postData);
		// The API key goes into the query string, not the POST body.
		String url = "https://api.pushvendor.example:8080/api/pushdevices/register?api_key="+MainActivity.API_KEY;
		hpc.execute(url);
	}

	@Override
	protected void unregisterAtThirdPartyServer(String regID,
			final GCMRegistrationListener listener)
	{
		HashMap<String, String> postData = new HashMap<String, String>();
		postData.put("os", "Android");
		postData.put("device_token", regID);
		String apikey = MainActivity.API_KEY;
		// When MainActivity has no key, the one saved in the "PREF_PREVIEW" preferences is used;
		// with neither, no request is sent and the listener is never called.
		if (apikey == null)
			apikey = mContext.getSharedPreferences("PREF_PREVIEW", Context.MODE_PRIVATE).getString("api_key", null);
		if (apikey != null)
		{
			HTTPSPostClient hpc = new HTTPSPostClient(new HTTPSPostClient.HTTPSRequestListener()
			{
				
				@Override
				public void onRequestFinished(String data)
				{
					try
					{
						JSONParser parser = new JSONParser();
						JSObject obj;
						obj = parser.parse(data);
						String stat = (String) obj.get("status");
						// Unregistering succeeds only on the status "not registered".
						if (stat != null && stat.toLowerCase().equals("not registered"))
							listener.onSuccess(data);
						else
							listener.onException(new Exception(stat));
					}
					catch (JSONParserException e1)
					{
						listener.onException(e1);
					}

				}
				
				@Override
				public void handleException(Exception e)
				{
					listener.onException(e);
					
				}
			}, new UserAgentProvider(mContext), postData);
			String url = "https://api.pushvendor.example:8080/api/pushdevices/unregister?api_key=" + apikey;
			hpc.execute(url);
		}
	}

	@Override
	public String getSenderID()
	{
		return "YOUR_GCM_SENDER_ID";
	}

}
