/*
 * Robolectric tests that launch MainActivity through the package's launcher intent and check what
 * it shows, stores in the default SharedPreferences, starts and stops. setUp marks the first run
 * as done, so only tests that remove KEY_FIRST_RUN see the notification listener settings opened.
 * The helpers read view text, the root background color and the next started activity.
 * SettingsActivity writes to the same default preferences, and MainActivity reads them when it
 * resumes, which is how the last test moves values between the two screens.
 */
package hu.norderio.projects.ledcontroller;

import static hu.norderio.projects.ledcontroller.MainActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import hu.norderio.projects.ledcontroller.services.ScreenService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private Application app;
	private ShadowApplication shadowApp;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowApp = shadowOf(app);
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// commit() writes synchronously, so the flag is stored before any launch reads it.
		prefs.edit().putBoolean(KEY_FIRST_RUN, false).commit();
	}

	/**
	 * The assert also checks that the launcher entry resolves to MainActivity; setup() drives
	 * create, start and resume.
	 */
	private ActivityController<MainActivity> launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, launcher).setup();
	}

	private String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int background(MainActivity activity) {
		// The root background must be a ColorDrawable or the cast throws; getColor returns ARGB,
		// so "#ff0000" becomes 0xFFFF0000.
		return ((ColorDrawable) activity.findViewById(R.id.on).getRootView().getBackground()).getColor();
	}

	private void assertNextStarted(String expected) {
		Intent intent = shadowApp.getNextStartedActivity();
		// Explicit intents are compared by class name and implicit ones, such as the settings
		// action, by action; a null intent fails the test with an exception.
		assertEquals(expected, intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction());
	}

	@Test
	public void launchShowsStoredValuesAndOpensNotificationSettingsOnFirstRunOnly() {
		prefs.edit().remove(KEY_FIRST_RUN).putString(KEY_ON, "300").putString(KEY_OFF, "700")
				.putString(KEY_COLOR, "#ff0000").commit();
		MainActivity activity = launch().get();
		assertEquals("300", text(activity, R.id.on));
		assertEquals("700", text(activity, R.id.off));
		assertEquals(0xFFFF0000, background(activity));
		assertNextStarted(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
		assertEquals(app.getString(R.string.toast_notification_settings), ShadowToast.getTextOfLatestToast());

		// By now the first launch has stored the first-run flag, so a second launch starts
		// nothing.
		launch();
		assertNull(shadowApp.getNextStartedActivity());
	}

	@Test
	public void firstRunBelowApi18OpensNoSettings() {
		prefs.edit().remove(KEY_FIRST_RUN).commit();
		// JELLY_BEAN_MR1 is API 17, so even a first run below API 18 opens no listener settings.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN_MR1);
		launch();
		assertNull(shadowApp.getNextStartedActivity());
	}

	@Test
	public void resumeReplacesZeroOrEmptyDurationsAndMalformedColors() {
		// Both an empty and an unparseable color fall back to "#ffffff". On "0" and off "" both
		// become "1000" on screen and in the preferences. The duration toast is shown first and
		// the color toast last.
		for (String color : new String[] { "", "nope" }) {
			prefs.edit().putString(KEY_ON, "0").putString(KEY_OFF, "").putString(KEY_COLOR, color).commit();
			MainActivity activity = launch().get();
			assertEquals("1000", text(activity, R.id.on));
			assertEquals("1000", text(activity, R.id.off));
			assertEquals("1000", prefs.getString(KEY_ON, null));
			assertEquals("1000", prefs.getString(KEY_OFF, null));
			assertEquals(0xFFFFFFFF, background(activity));
			assertEquals("#ffffff", prefs.getString(KEY_COLOR, null));
			assertTrue(ShadowToast.showedToast(app.getString(R.string.notNull)));
			assertEquals(app.getString(R.string.wrongColorFormat), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void startAndStopButtonsRunTheServiceOnce() {
		MainActivity activity = launch().get();
		// The second click must not start the service a second time, as the null check at 138
		// proves.
		activity.findViewById(R.id.btnStartFlashing).performClick();
		activity.findViewById(R.id.btnStartFlashing).performClick();
		assertEquals(ScreenService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
		assertNull(shadowApp.getNextStartedService());
		assertTrue(prefs.getBoolean(KEY_SERVICE_STARTED, false));
		assertTrue(prefs.getBoolean(KEY_ALLOWED, false));
		assertEquals(app.getString(R.string.switchScreenOff), ShadowToast.getTextOfLatestToast());

		// The receiver is registered before Stop is clicked, because it counts the local
		// STOP_SERVICE broadcasts that Stop sends along with stopping the service.
		final List<Intent> stops = new ArrayList<>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				stops.add(intent);
			}
		}, new IntentFilter(STOP_SERVICE));
		activity.findViewById(R.id.btnStopFlashing).performClick();
		// Idling the main looper delivers the queued local broadcast before stops is counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ScreenService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
		assertFalse(prefs.getBoolean(KEY_SERVICE_STARTED, true));
		assertFalse(prefs.getBoolean(KEY_ALLOWED, true));
		assertEquals(1, stops.size());
		assertEquals(app.getString(R.string.disabled), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void notificationSettingsButtonOpensListenerSettings() {
		launch().get().findViewById(R.id.btnNotificationSettings).performClick();
		assertNextStarted(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
	}

	@Test
	public void menuAndDurationTapOpenSettingsAndAbout() {
		MainActivity activity = launch().get();
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		assertNextStarted(SettingsActivity.class.getName());
		activity.findViewById(R.id.on).performClick();
		assertNextStarted(SettingsActivity.class.getName());

		shadowOf(activity).clickMenuItem(R.id.action_about);
		// The About dialog's view is a TextView holding the credits string.
		TextView about = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals(app.getString(R.string.credits), about.getText().toString());
	}

	@Test
	public void settingsChangesReachTheMainScreenOnResume() {
		ActivityController<MainActivity> main = launch();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// SettingsActivity inflates R.xml.settings with four preferences.
		assertEquals(4, settings.getPreferenceScreen().getPreferenceCount());
		((EditTextPreference) settings.findPreference(KEY_ON)).setText("250");
		((EditTextPreference) settings.findPreference(KEY_COLOR)).setText("#0000ff");
		CheckBoxPreference allowed = (CheckBoxPreference) settings.findPreference(KEY_ALLOWED);
		allowed.setChecked(true);
		// Pausing and resuming re-runs onResume, which rereads the preferences and starts the
		// service because allowed is now true; clearing it at 192 makes the next resume stop it.
		main.pause().resume();
		assertEquals("250", text(main.get(), R.id.on));
		assertEquals(0xFF0000FF, background(main.get()));
		assertEquals(ScreenService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());

		allowed.setChecked(false);
		main.pause().resume();
		assertEquals(ScreenService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
	}
}
