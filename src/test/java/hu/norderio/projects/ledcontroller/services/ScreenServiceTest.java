/*
 * Robolectric tests of ScreenService, started with the same intent that MainActivity's Start
 * button produces. A screen-off broadcast schedules a notification under ID_FLASH_LED one second
 * later, and its LED settings come from the stored preferences. A screen-on broadcast cancels that
 * notification. The allowed flag is read when the delayed post runs and again when the service is
 * destroyed. The helpers send global broadcasts and advance the main looper's clock.
 */
package hu.norderio.projects.ledcontroller.services;

import static hu.norderio.projects.ledcontroller.MainActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import hu.norderio.projects.ledcontroller.MainActivity;
import hu.norderio.projects.ledcontroller.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ScreenServiceTest {

	private Application app;
	private SharedPreferences prefs;
	private ShadowNotificationManager notifications;
	private ServiceController<ScreenService> service;

	/** Starts the service as MainActivity's Start button does. */
	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// The values 300, 700 and green are what screenOffFlashesAfterASecondAndScreenOnCancels
		// expects on the notification.
		prefs.edit().putBoolean(KEY_FIRST_RUN, false).putString(KEY_ON, "300").putString(KEY_OFF, "700")
				.putString(KEY_COLOR, "#00ff00").commit();
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// Clicking Start stores allowed as true and queues the service intent that is read on the
		// next line.
		Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.btnStartFlashing).performClick();
		Intent start = shadowOf(app).getNextStartedService();
		// The arguments are flags 0 and startId 1.
		service = Robolectric.buildService(ScreenService.class, start).create().startCommand(0, 1);
	}

	private void broadcast(String action) {
		app.sendBroadcast(new Intent(action));
		// Idling delivers the broadcast to the receiver the service registered.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Notification flashAfter(long millis) {
		// The clock advance adds up across calls, so 999 followed by 1 lands exactly on the
		// one-second delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		return notifications.getNotification(ID_FLASH_LED);
	}

	@Test
	public void screenOffFlashesAfterASecondAndScreenOnCancels() {
		broadcast(Intent.ACTION_SCREEN_OFF);
		// At 999 ms nothing has been posted yet.
		assertNull(flashAfter(999));
		Notification flash = flashAfter(1);
		assertEquals(R.drawable.ic_launcher, flash.getSmallIcon().getResId());
		assertEquals(0xFF00FF00, flash.ledARGB);
		assertEquals(300, flash.ledOnMS);
		assertEquals(700, flash.ledOffMS);
		// Only the show-lights bit is masked out; the other flags are not checked.
		assertEquals(Notification.FLAG_SHOW_LIGHTS, flash.flags & Notification.FLAG_SHOW_LIGHTS);

		broadcast(Intent.ACTION_SCREEN_ON);
		assertNull(notifications.getNotification(ID_FLASH_LED));
	}

	@Test
	public void clearingAllowedWithinTheSecondPostsNothing() {
		broadcast(Intent.ACTION_SCREEN_OFF);
		// Allowed is cleared after screen-off but before the delay ends, so the flag is checked
		// when the post runs, not when the screen turns off.
		prefs.edit().putBoolean(KEY_ALLOWED, false).commit();
		assertNull(flashAfter(1000));
	}

	@Test
	public void emptyColorFlashesWhite() {
		// An empty stored color yields white, 0xFFFFFFFF.
		prefs.edit().putString(KEY_COLOR, "").commit();
		broadcast(Intent.ACTION_SCREEN_OFF);
		assertEquals(0xFFFFFFFF, flashAfter(1000).ledARGB);
	}

	@Test
	public void destroyWhileAllowedStartsItAgain() {
		// While allowed is still true, destroying the service starts it again.
		service.destroy();
		assertEquals(ScreenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void destroyAfterAllowedIsClearedUnregistersAndSendsStop() {
		final int[] stops = { 0 };
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				stops[0]++;
			}
		}, new IntentFilter(STOP_SERVICE));
		prefs.edit().putBoolean(KEY_ALLOWED, false).commit();
		service.destroy();
		assertNull(shadowOf(app).getNextStartedService());
		// After destroy, screen-off posts nothing even once allowed is true again. The same idle
		// also delivers the single STOP_SERVICE broadcast that the service sent.
		broadcast(Intent.ACTION_SCREEN_OFF);
		assertEquals(1, stops[0]);
		prefs.edit().putBoolean(KEY_ALLOWED, true).commit();
		assertNull(flashAfter(1000));
	}
}
