/*
 * Drives the battery widget under Robolectric from placement to removal. A widget is created in
 * the shadow widget manager, and the service start that its provider asks for is handed to a real
 * UpdateService. Each battery broadcast goes through the looper, and the start it causes is
 * delivered to that same service. Tests then read the views last pushed to a widget id. Colours
 * live per widget in the default preferences, while levels and the active id list live in the
 * provider's own preferences file.
 */
package pl.com.pelrario.battery.classic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * ProviderUpdateShadow makes updates addressed to the provider reach each of its widgets, which is
 * what getViewFor reads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProviderUpdateShadow.class)
public class BatteryWidgetTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
	private final SharedPreferences settings = app.getSharedPreferences(BatteryWidget.PREFS_NAME, 0);
	/**
	 * Set by place, or directly in the restart test; charge delivers every later start to this one
	 * instance, so it must exist before charge runs.
	 */
	private ServiceController<BatteryWidget.UpdateService> service;
	private Intent start;
	private int widgetId;

	/** Places a widget, as the host does, in the given colour and runs the service start that onUpdate asks for. */
	private void place(int colour) {
		widgetId = widgets.createWidget(BatteryWidget.class, R.layout.widget);
		// The colour is stored after createWidget but before the service runs, so the first
		// drawing already finds it.
		colour(colour);
		start = shadowOf(app).getNextStartedService();
		// Start id 1 marks the first start; every later start in these tests uses id 2.
		service = Robolectric.buildService(BatteryWidget.UpdateService.class, start).create().startCommand(0, 1);
	}

	private void colour(int colour) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("ID" + widgetId, colour).commit();
	}

	/** Sends a battery broadcast and runs the service start that BatteryInfo asks for. */
	private void charge(int level, int scale) {
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", scale)
				.putExtra("status", BatteryManager.BATTERY_STATUS_DISCHARGING));
		// Idling delivers the broadcast to the receiver registered for it, which queues the
		// service start taken on the next line.
		shadowOf(Looper.getMainLooper()).idle();
		// The same instance gets every start, so whatever it keeps between starts carries over
		// from one charge to the next.
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
	}

	private View view(int id) {
		return widgets.getViewFor(widgetId).findViewById(id);
	}

	private int image(int id) {
		return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
	}

	private String text() {
		return ((TextView) view(R.id.battery_lvl)).getText().toString();
	}

	@Test
	public void batteryBroadcastDrawsThePercentInTheWidgetsColour() {
		place(2);
		assertArrayEquals(new int[] { widgetId }, start.getIntArrayExtra(BatteryWidget.WIDGET_IDS));
		assertTrue(start.getBooleanExtra("EXTRA_NEW_WIDGET", false));

		charge(45, 50);
		// 45 on a scale of 50 gives 45 * 100 / 50 = 90, so the scaled percent is drawn, and colour
		// 2 shows the blue image at p90.
		assertEquals("90%", text());
		assertEquals(View.VISIBLE, view(R.id.battery_image_blue).getVisibility());
		assertEquals(View.GONE, view(R.id.battery_image_purple).getVisibility());
		assertEquals(R.drawable.blue_p90, image(R.id.battery_image_blue));

		// Nothing is pushed for the same level and status, so a colour changed meanwhile shows only on a new level.
		colour(1);
		charge(45, 50);
		assertEquals(View.GONE, view(R.id.battery_image_orange).getVisibility());
		// 30 of 50 is a new level, 60%, so this push finally carries the orange colour stored
		// earlier.
		charge(30, 50);
		assertEquals(View.VISIBLE, view(R.id.battery_image_orange).getVisibility());
		assertEquals("60%", text());
	}

	@Test
	public void eachWidgetKeepsItsColourWhenItsHostRebuildsItFromTheLastUpdate() {
		place(2);
		int blue = widgetId;
		// Placed while the service runs.
		widgetId = widgets.createWidget(BatteryWidget.class, R.layout.widget);
		// Purple is stored for the second widget before its start reaches the already running
		// service as start id 2.
		colour(0);
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		charge(80, 100);
		// Rotation rebuilds each widget from the views last pushed to its own id, so the asserts
		// below fail if one widget's views carry the other's colour.
		widgets.reconstructWidgetViewAsIfPhoneWasRotated(widgetId);
		widgets.reconstructWidgetViewAsIfPhoneWasRotated(blue);
		assertEquals(View.VISIBLE, view(R.id.battery_image_purple).getVisibility());
		assertEquals(R.drawable.purple_p80, image(R.id.battery_image_purple));
		widgetId = blue;
		assertEquals(View.VISIBLE, view(R.id.battery_image_blue).getVisibility());
		assertEquals(View.GONE, view(R.id.battery_image_purple).getVisibility());
		assertEquals("80%", text());
		view(R.id.widget).performClick();
		assertEquals(InfoBoardActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aServiceThatAndroidRestartsWithoutAnIntentDrawsAgainAfterTheNextUpdate() {
		service = Robolectric.buildService(BatteryWidget.UpdateService.class).create();
		// Passing null mimics Android restarting a sticky service, so no widget id has been named
		// yet.
		service.get().onStartCommand(null, 0, 1);
		widgetId = widgets.createWidget(BatteryWidget.class, R.layout.widget);
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		charge(60, 100);
		assertEquals("60%", text());
	}

	@Test
	public void levelPicksOneOfTenImagesInEachColourAndThePercentText() {
		place(0);
		// Levels 0 and 14 both map to p10, 57 to p60 and 100 to p100; every expected text is three
		// characters wide, so 0 gets a leading space and 100 has no percent sign.
		Object[][] cases = {
			{ 0, " 0%", R.drawable.purple_p10, R.drawable.orange_p10, R.drawable.blue_p10 },
			{ 14, "14%", R.drawable.purple_p10, R.drawable.orange_p10, R.drawable.blue_p10 },
			{ 57, "57%", R.drawable.purple_p60, R.drawable.orange_p60, R.drawable.blue_p60 },
			{ 100, "100", R.drawable.purple_p100, R.drawable.orange_p100, R.drawable.blue_p100 },
		};
		for (Object[] c : cases) {
			charge((Integer) c[0], 100);
			assertEquals(c[1], text());
			assertEquals(c[2], image(R.id.battery_image_purple));
			assertEquals(c[3], image(R.id.battery_image_orange));
			assertEquals(c[4], image(R.id.battery_image_blue));
		}
	}

	@Test
	public void tapOnTheWidgetOpensTheInfoBoard() {
		place(0);
		charge(50, 100);
		view(R.id.widget).performClick();
		assertEquals(InfoBoardActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void idsSurviveAClearedCacheAndOnlyUnknownOnesAreNew() {
		settings.edit().putString(BatteryWidget.KEY_ACTIVE_IDS, "[3, 7]").commit();
		// Clearing the cache forces registerIds to read the stored "[3, 7]" back from settings.
		ActiveAppWidgetIdsManager.clearActiveAppWidgetIds();
		assertTrue(ActiveAppWidgetIdsManager.registerIds(app, new int[] { 9 }));
		assertEquals("[3, 7, 9]", settings.getString(BatteryWidget.KEY_ACTIVE_IDS, null));
		// 9 was unknown, so it was appended and true returned; 7 is already stored, so false.
		assertFalse(ActiveAppWidgetIdsManager.registerIds(app, new int[] { 7 }));
	}

	@Test
	public void removalStopsTheServiceAndTheLastClearsLevelsAndIds() {
		// The first placement starts from clear settings.
		settings.edit().putString(BatteryWidget.KEY_ACTIVE_IDS, "[3, 7]").commit();
		place(0);
		// The stored [3, 7] has been replaced by only the new widget's id.
		assertEquals("[" + widgetId + "]", settings.getString(BatteryWidget.KEY_ACTIVE_IDS, null));
		charge(50, 100);

		BatteryWidget provider = new BatteryWidget();
		provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
		assertEquals(BatteryWidget.UpdateService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Deleting one widget stops the service but keeps the stored level.
		assertTrue(settings.contains(BatteryWidget.KEY_LEVEL));

		// Sent once the last widget is gone; it stops the service again and removes each battery
		// key, the id list and the in-memory cache.
		provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		assertEquals(BatteryWidget.UpdateService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		for (String key : new String[] { BatteryWidget.KEY_LEVEL, BatteryWidget.KEY_CHARGING, BatteryWidget.KEY_SCALE,
				BatteryWidget.KEY_PREV_LEVEL, BatteryWidget.KEY_ACTIVE_IDS })
			assertFalse(key, settings.contains(key));
		assertNull(ActiveAppWidgetIdsManager.activeAppWidgetIds);
	}
}
