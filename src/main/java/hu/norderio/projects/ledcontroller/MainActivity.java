/*
 * Lets the user start and stop ScreenService, which blinks the notification LED while the screen
 * is off, and shows the stored blink timing and color. Settings live in the default shared
 * preferences, and the field serviceStarted mirrors KEY_SERVICE_STARTED. onResume repairs invalid
 * values, tints the screen and action bar with the stored color, and then brings the running
 * service in line with KEY_ALLOWED. startFlashing and stopFlashing always write both flags
 * together, so that a later onResume finds them consistent.
 */
package hu.norderio.projects.ledcontroller;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import hu.norderio.projects.ledcontroller.services.ScreenService;

public class MainActivity extends Activity {

	public static final String KEY_ON  = "prefOn";
	public static final String KEY_OFF = "prefOff";
	public static final String KEY_COLOR = "prefColor";
	public static final String KEY_FIRST_RUN = "first_run";
	public static final String KEY_SERVICE_STARTED = "service_started";
	public static final String KEY_ALLOWED = "allowed";
	/**
	 * Action of the local broadcast sent by stopFlashing and by ScreenService.onDestroy.
	 */
	public static final String STOP_SERVICE = "stop_service";
	
	/**
	 * Notification id shared with ScreenStateReceiver, so the notification posted when the screen
	 * goes off can be cancelled by the same id when it comes on.
	 */
	public static final int ID_FLASH_LED = 9543;
	
	private TextView tvOn, tvOff;
	/**
	 * Reloaded from KEY_SERVICE_STARTED in each onResume; startFlashing and stopFlashing check it,
	 * so repeated taps neither start nor stop the service twice.
	 */
	private boolean serviceStarted;
	private ActionBar actionbar;
	private SharedPreferences settings;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);		
		
		tvOn = (TextView) findViewById(R.id.on);
		tvOff= (TextView) findViewById(R.id.off);	
		
		Button btnStart = (Button) findViewById(R.id.btnStartFlashing);
		btnStart.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startFlashing();
			}
		});		
		
		Button btnStop = (Button) findViewById(R.id.btnStopFlashing);
		btnStop.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				stopFlashing();
			}
		});
		
		Button btnNotificationSettings = (Button) findViewById(R.id.btnNotificationSettings);
		btnNotificationSettings.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// ACTION_NOTIFICATION_LISTENER_SETTINGS was added in API 18, so older devices only
				// get a toast.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					bakeToast(getResources().getString(R.string.toast_notification_settings));
					Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
					startActivity(intent);				
				} else {
					bakeToast(getResources().getString(R.string.api_level_too_low));
				}
			}
		});		
		
		settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		// Only the first launch opens the notification listener settings, on API 18 and up where
		// that screen exists; the flag is written before leaving so the screen is not opened again
		// on the next create.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && settings.getBoolean(KEY_FIRST_RUN, true)) {
			Editor editor = settings.edit();			
			editor.putBoolean(KEY_FIRST_RUN, false);
			editor.apply();
			bakeToast(getResources().getString(R.string.toast_notification_settings));
			Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
			startActivity(intent);
		}
		
		actionbar =	this.getActionBar();		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// One editor gathers every repair made below, and all of them are applied together at the
		// end of the method.
		Editor editor = settings.edit();
		
		String on = settings.getString(KEY_ON, "1000");
		String off = settings.getString(KEY_OFF, "1000");

		// A stored "0" would mean a zero blink time, so it is replaced by "1000" and saved. For
		// example, KEY_ON = "0" shows 1000 and writes "1000"; KEY_ON = "250" is shown unchanged.
		if (on == null || on.isEmpty() || on.equals("0")) {
			editor.putString(KEY_ON, "1000");
			bakeToast(getResources().getString(R.string.notNull));
			tvOn.setText("1000");
		} else {			
			tvOn.setText(on);
		}
		if (off == null || off.isEmpty() || off.equals("0")) {
			editor.putString(KEY_OFF, "1000");
			bakeToast(getResources().getString(R.string.notNull));
			tvOff.setText("1000");
		} else {
			tvOff.setText(off);
		}
		
		String col = settings.getString(KEY_COLOR, "#ffffff");
		
		View layout = tvOn.getRootView();
		int colorCode = Color.WHITE;
		// colorCode stays Color.WHITE unless parsing succeeds, and a string parseColor rejects is
		// also overwritten with "#ffffff", so the next resume parses cleanly.
		try {
			colorCode = Color.parseColor(col);			
		} catch (IllegalArgumentException e) {			
			editor.putString(KEY_COLOR, "#ffffff");
			bakeToast(getResources().getString(R.string.wrongColorFormat));
		} catch (IndexOutOfBoundsException e) {
			editor.putString(KEY_COLOR, "#ffffff");
			bakeToast(getResources().getString(R.string.wrongColorFormat));
		} finally {
			// Runs after success or failure alike, so the background and action bar always get
			// either the parsed color or white.
			layout.setBackgroundColor(colorCode);
			actionbar.setBackgroundDrawable(new ColorDrawable(colorCode));
		}
		
		// KEY_ALLOWED defaults to false here. With allowed true and started false the service is
		// started; with allowed false and started true it is stopped. When both flags match,
		// nothing happens.
		boolean allowed = settings.getBoolean(KEY_ALLOWED, false);
		serviceStarted = settings.getBoolean(KEY_SERVICE_STARTED, false);
		if (allowed && (!serviceStarted)) {
			startFlashing();
		}
		if ((!allowed) && serviceStarted) {
			stopFlashing();
		}
		
		editor.apply();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Settings is consumed here; the about item falls through to the superclass result after
		// its dialog is shown.
		if (id == R.id.action_settings) {
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			return true;
		} else if (id == R.id.action_about) {
			showAbout();
		}
		return super.onOptionsItemSelected(item);
	}
	
	protected void showAbout() {
		// Inflate the about message contents
		View messageView = getLayoutInflater().inflate(R.layout.about, null,
				false);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle(R.string.app_name);
		builder.setView(messageView);
		builder.create();
		builder.setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}		
	
	/**
	 * Writing KEY_ALLOWED true matters beyond this screen: ScreenService.onDestroy restarts itself
	 * while it is true, and ScreenStateReceiver only posts the LED notification while it is not
	 * false.
	 */
	public void startFlashing() {
		if (!serviceStarted) {
			Editor editor = settings.edit();
			startService(new Intent(this, ScreenService.class));
			editor.putBoolean(KEY_SERVICE_STARTED, true);
			editor.putBoolean(KEY_ALLOWED, true);
			editor.apply();
			serviceStarted = true;
			bakeToast(getResources().getString(R.string.switchScreenOff));
		}
	}
	
	/**
	 * Clearing KEY_ALLOWED is what keeps ScreenService.onDestroy from starting the service again
	 * after this stopService.
	 */
	public void stopFlashing() {
		if (serviceStarted) {
			Editor editor = settings.edit();
			stopService(new Intent(this, ScreenService.class));					
			serviceStarted = false;
			editor.putBoolean(KEY_SERVICE_STARTED, false);
			editor.putBoolean(KEY_ALLOWED, false);
			editor.apply();
			// Tells local listeners registered for STOP_SERVICE that flashing was switched off.
			Intent intent = new Intent(STOP_SERVICE);
	  		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			bakeToast(getResources().getString(R.string.disabled));
		}
	}	

	public void settings(View view) {
		startActivity(new Intent(this, SettingsActivity.class));
	}
	
	/**
	 * Uses the application context and the short duration for every message on this screen.
	 */
	public void bakeToast(CharSequence text) {
		Toast.makeText(getApplicationContext(), text,Toast.LENGTH_SHORT).show();
	}
}
