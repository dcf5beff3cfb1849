/*
 * Reacts to connectivity broadcasts by comparing the current state with the one stored in
 * preferences. On a real change to online, it restarts the push service with the last stored push
 * id, if any. The stored state is then updated, so repeated broadcasts of the same state do
 * nothing.
 */
package de.evlalia.ostarena;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(hasNetworkStatusChanged(context)) {
            if(isOnline(context)) {
                SharedPreferences prefs = context.getSharedPreferences("PREF_PREVIEW", context.MODE_PRIVATE);
                String lastPushID = prefs.getString("last_push_id", null);
                if(lastPushID != null) {
                    Intent i = new Intent(context, PushNotificationService.class);
                    i.putExtra("push_id", lastPushID);
                    // The id is read from the same preference file that holds the network status.
                    context.startService(i);
                }
            }
            // Must come after the change check; written first, the check would always see no
            // change.
            updateLastNetworkStatus(context);
        }
    }

    protected void updateLastNetworkStatus(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("PREF_PREVIEW", context.MODE_PRIVATE);
        if (isOnline(context)) {
            // commit writes synchronously, so the next broadcast already sees the new value.
            prefs.edit().putString("last_network_status", "online").commit();
        }
        else {
            prefs.edit().putString("last_network_status", "offline").commit();
        }
    }

    protected boolean hasNetworkStatusChanged(Context context) {
        // A missing stored status counts as a change, so the first broadcast always triggers the
        // push restart when online.
        boolean networkStatusChanged = true;
        SharedPreferences prefs = context.getSharedPreferences("PREF_PREVIEW", context.MODE_PRIVATE);
        String oldNetworkStatus = prefs.getString("last_network_status", null);
        if(oldNetworkStatus != null) {
            if(isOnline(context) && oldNetworkStatus.toLowerCase(Locale.getDefault()).equals("online")) {
                networkStatusChanged = false;
            }
            else if(!isOnline(context) && oldNetworkStatus.toLowerCase(Locale.getDefault()).equals("offline")) {
                networkStatusChanged = false;
            }
        }
        return networkStatusChanged;
    }

    protected boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A network still connecting also counts as online.
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }
}
