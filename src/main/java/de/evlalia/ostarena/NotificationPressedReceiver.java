/*
 * Handles a broadcast sent when a notification is pressed, and opens MainActivity if the broadcast
 * names this app's package. The "package_name" extra is compared case-insensitively with the app's
 * own package name. On a match, the action, title, dialog flag and message extras are copied onto
 * the activity intent.
 */
package de.evlalia.ostarena;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Locale;

public class NotificationPressedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive( Context context, Intent intent ) {
        if( intent != null && intent.getExtras() != null )
        {
            String package_name = intent.getExtras().getString( "package_name" );
            try {
                PackageInfo packageInfo = context.getApplicationContext().getPackageManager().getPackageInfo( context.getApplicationContext().getPackageName(), PackageManager.GET_CONFIGURATIONS  );
                String ownPackageName = packageInfo.packageName;
                if( ownPackageName.toLowerCase( Locale.getDefault() ).equals( package_name.toLowerCase( Locale.getDefault() ) ) )
                {
                    Intent i = new Intent( context, MainActivity.class );
                    // The incoming "action_string" extra is passed on under the key "action".
                    i.putExtra( "action", intent.getExtras().getString( "action_string" ) );
                    i.putExtra( "title", intent.getExtras().getString( "title" ) );
                    // getBoolean yields false when the extra is absent.
                    i.putExtra( "show_dialog", intent.getExtras().getBoolean( "show_dialog" ) );
                    i.putExtra( "message", intent.getExtras().getString( "message" ) );
                    // CLEAR_TOP with SINGLE_TOP lets a running MainActivity receive the intent
                    // instead of being recreated. NEW_TASK is needed to start an activity from a
                    // receiver's context.
                    i.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP );
                    context.startActivity( i );
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
