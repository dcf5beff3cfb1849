package de.evlalia.ostarena;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the NOTIFICATION_RECEIVED broadcast of PushNotificationReceiver and starts
 * PushNotificationService, which fetches the push by its push_id and shows the notification.
 */
public class NotificationReceivedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive( Context context, Intent intent ) {
        if( intent != null && intent.getExtras() != null && intent.getExtras().getString( "push_id" ) != null )
        {
            Intent i = new Intent( context, PushNotificationService.class );
            i.putExtra( "push_id", intent.getExtras().getString( "push_id" ) );
            context.startService( i );
        }
    }
}
