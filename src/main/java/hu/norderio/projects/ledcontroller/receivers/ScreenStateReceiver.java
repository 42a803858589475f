/*
 * Reacts to screen on and off broadcasts, which ScreenService registers it for. Each broadcast
 * first rereads the blink timing and color from the default shared preferences into fields. When
 * the screen goes off, a Runnable waits one second, checks KEY_ALLOWED and then posts a
 * notification that only drives the LED. When the screen comes on, that notification is cancelled
 * by its shared id, which stops the LED.
 */
package hu.norderio.projects.ledcontroller.receivers;

import static hu.norderio.projects.ledcontroller.MainActivity.ID_FLASH_LED;
import static hu.norderio.projects.ledcontroller.MainActivity.KEY_ALLOWED;
import static hu.norderio.projects.ledcontroller.MainActivity.KEY_COLOR;
import static hu.norderio.projects.ledcontroller.MainActivity.KEY_OFF;
import static hu.norderio.projects.ledcontroller.MainActivity.KEY_ON;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.preference.PreferenceManager;

import hu.norderio.projects.ledcontroller.R;

public class ScreenStateReceiver extends BroadcastReceiver {

    private SharedPreferences settings;
    
	/**
	 * Filled on every onReceive and read later by sendNotification from inside the delayed
	 * Runnable, so they hold the values from the latest broadcast.
	 */
	private int durationOn, durationOff, color;
	
    @Override
    public void onReceive(final Context context, Intent intent) {
		settings = PreferenceManager.getDefaultSharedPreferences(context);

		// Stored as strings in milliseconds; for example, "500" and "1500" give 500 ms lit and
		// 1500 ms dark per blink.
		durationOn = Integer.parseInt(settings.getString(KEY_ON, "1000"));
		durationOff = Integer.parseInt(settings.getString(KEY_OFF, "1000"));
		String col = settings.getString(KEY_COLOR, "#ffffff");

		// A malformed or empty color falls back to white, as in MainActivity.onResume.
		try {
			color = Color.parseColor(col);			
		} catch (IllegalArgumentException | IndexOutOfBoundsException e) {			
			color = Color.parseColor("#ffffff");
		}	     	
		
    	if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
    		// The Handler posts to the looper of the thread running onReceive. KEY_ALLOWED is
    		// checked only when the delay ends, and it defaults to true here.
    		new Handler().postDelayed(new Runnable() {

    		    public void run() {
    		    	if (settings.getBoolean(KEY_ALLOWED, true)) {
    		    		sendNotification(context);
    		    	}
    		    }
    		}, 1000);
    	} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
    		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        	// Same id as the one notify uses, so this removes the LED notification.
        	mNotificationManager.cancel(ID_FLASH_LED);
    	}
    }
    
    /**
     * Posts a max-priority notification whose only payload, beside the small icon that the system
     * requires, is the LED color and the on/off blink timing.
     */
    private void sendNotification(Context context) {

    	Notification.Builder mBuilder =
    	        new Notification.Builder(context)
    	        .setSmallIcon(R.drawable.ic_launcher)
    	        .setPriority(Notification.PRIORITY_MAX);
    	Notification notification = mBuilder.build();
    	notification.ledARGB = color;
    	notification.ledOnMS = durationOn;
    	notification.ledOffMS = durationOff;
    	// Without FLAG_SHOW_LIGHTS the ledARGB, ledOnMS and ledOffMS values above are ignored.
    	notification.flags |= Notification.FLAG_SHOW_LIGHTS;
    	NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	// Because the id is fixed, a second screen-off replaces the earlier notification instead
    	// of adding another.
    	mNotificationManager.notify(ID_FLASH_LED, notification);    	
    }
}
