/*
 * Opens InfoBoardActivity under Robolectric and checks what it shows and where its buttons go. The
 * battery values come from ACTION_BATTERY_CHANGED intents carrying level, temperature and health.
 * Wi-Fi state comes from the shadow WifiManager, which keeps whatever setWifiEnabled last set.
 * Each button either starts a settings screen or toggles Wi-Fi, and then the activity finishes.
 */
package pl.com.pelrario.battery.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InfoBoardActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

	private static Intent battery(int level, int temperature) {
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("temperature", temperature)
				.putExtra("health", BatteryManager.BATTERY_HEALTH_GOOD);
	}

	private Activity open() {
		return Robolectric.buildActivity(InfoBoardActivity.class).create().get();
	}

	private String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheStickyBatteryStateAndEachChange() {
		// Sent as sticky before the activity opens, so the values must show without waiting for a
		// fresh broadcast.
		app.sendStickyBroadcast(battery(57, 312));
		wifi.setWifiEnabled(true);
		Activity activity = open();
		// Idling the main looper lets any broadcast queued for the activity's receiver arrive
		// before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("57%", text(activity, R.id.textViewLevelVal));
		assertEquals("OK", text(activity, R.id.textViewHealthVal));
		// Android reports temperature in tenths of a degree; 312 becomes 31, and 298 below becomes
		// 29, so the fraction is dropped, not rounded.
		assertEquals("31 C", text(activity, R.id.textViewTemperatureVal));
		ImageButton wifiButton = (ImageButton) activity.findViewById(R.id.imageButtonWifi);
		// Wi-Fi is enabled before the activity opens, so the button shows the green drawable.
		assertEquals(R.drawable.wifi_green, shadowOf(wifiButton.getDrawable()).getCreatedFromResId());

		app.sendBroadcast(battery(58, 298));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("58%", text(activity, R.id.textViewLevelVal));
		assertEquals("29 C", text(activity, R.id.textViewTemperatureVal));
	}

	@Test
	public void wifiButtonTogglesWifiWithAToastAndFinishes() {
		wifi.setWifiEnabled(true);
		Activity activity = open();
		activity.findViewById(R.id.imageButtonWifi).performClick();
		// Wi-Fi was on, so the click turns it off, shows the disabled toast and closes the board.
		assertFalse(wifi.isWifiEnabled());
		assertEquals(app.getString(R.string.toast_wifi_disabled), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void settingsButtonsOpenTheirScreenAndFinish() {
		Object[][] cases = {
			{ R.id.buttonBattery, Intent.ACTION_POWER_USAGE_SUMMARY },
			{ R.id.buttonDisplay, "com.android.settings.DISPLAY_SETTINGS" },
			{ R.id.imageButtonBT, "android.settings.WIRELESS_SETTINGS" },
			{ R.id.imageButtonGPS, "android.settings.LOCATION_SOURCE_SETTINGS" },
		};
		for (Object[] c : cases) {
			// A fresh activity is opened for each case, since every click finishes the one it came
			// from.
			Activity activity = open();
			activity.findViewById((Integer) c[0]).performClick();
			assertEquals(c[1], shadowOf(activity).getNextStartedActivity().getAction());
			assertTrue(activity.isFinishing());
		}
	}
}
