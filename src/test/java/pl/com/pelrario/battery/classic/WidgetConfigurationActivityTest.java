/*
 * Checks the screen that picks a widget's colour when the host asks for configuration. The
 * activity is opened with the configure action and the widget id, as a launcher would. A pick must
 * store the colour, redraw that widget and return the id with RESULT_OK. Leaving with back must
 * cancel.
 */
package pl.com.pelrario.battery.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetConfigurationActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

	private Activity configure(int widgetId) {
		// Without the widget id extra, the activity would have no widget to colour or return.
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		return Robolectric.buildActivity(WidgetConfigurationActivity.class, intent).create().get();
	}

	@Test
	public void pickingOrangeStoresItShowsItAndReturnsTheWidgetId() {
		int widgetId = widgets.createWidget(BatteryWidget.class, R.layout.widget);
		Activity activity = configure(widgetId);
		activity.findViewById(R.id.imageViewOrange).performClick();

		// Orange is stored as 1 under "ID" plus the widget id in the default preferences, the same
		// key the widget reads when it draws.
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("ID" + widgetId, -1));
		assertEquals(View.VISIBLE, widgets.getViewFor(widgetId).findViewById(R.id.battery_image_orange).getVisibility());
		assertEquals(View.GONE, widgets.getViewFor(widgetId).findViewById(R.id.battery_image_purple).getVisibility());
		ShadowActivity result = shadowOf(activity);
		// The host places the widget only after RESULT_OK, and the result intent must carry the
		// widget id.
		assertEquals(Activity.RESULT_OK, result.getResultCode());
		assertEquals(widgetId, result.getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backWithoutAPickCancels() {
		Activity activity = configure(widgets.createWidget(BatteryWidget.class, R.layout.widget));
		// Backing out without a pick must leave RESULT_CANCELED, so the host drops the widget.
		activity.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}
}
