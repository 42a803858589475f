package hu.norderio.projects.ledcontroller.services;

import static hu.norderio.projects.ledcontroller.MainActivity.KEY_ALLOWED;
import static hu.norderio.projects.ledcontroller.MainActivity.STOP_SERVICE;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import hu.norderio.projects.ledcontroller.receivers.ScreenStateReceiver;

public class ScreenService extends Service {
	
	ScreenStateReceiver mScreenStateReceiver;
	
	private SharedPreferences settings;
	
	
    /**
     * Each start command registers a new receiver, and the field keeps only the latest one.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	mScreenStateReceiver = new ScreenStateReceiver();
    	
    	IntentFilter screenStateFilter = new IntentFilter();
    	screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
    	screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
    	registerReceiver(mScreenStateReceiver, screenStateFilter);
    	
        settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The system recreates the service after killing it.
        return START_STICKY;
    }
    
    @Override
    public void onDestroy() {		
		// While allowed is still true the service starts itself again, so only a stop made through
		// MainActivity ends it; this instance's receiver is unregistered either way.
		if (settings.getBoolean(KEY_ALLOWED, false)) {
        	startService(new Intent(this, ScreenService.class));  
		}
		unregisterReceiver(mScreenStateReceiver);
		Intent intent = new Intent(STOP_SERVICE);
  		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        super.onDestroy();
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Used only in case of bound services.
        return null;
    }
}
