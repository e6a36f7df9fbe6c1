package pl.com.pelrario.battery.classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;

/**
 * The ACTION_BATTERY_CHANGED receiver of UpdateService. It stores the level, status and scale
 * that buildUpdate reads, then starts UpdateService again so that the widgets are redrawn.
 */
class BatteryInfo extends BroadcastReceiver {

	public void onReceive(Context context, Intent intent)
	{
		SharedPreferences settings = context.getSharedPreferences(BatteryWidget.PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(BatteryWidget.KEY_LEVEL, intent.getIntExtra("level", 0));
		editor.putInt(BatteryWidget.KEY_CHARGING, intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN));
		editor.putInt(BatteryWidget.KEY_SCALE, intent.getIntExtra("scale", 100));
		editor.commit();

		context.startService(new Intent(context, BatteryWidget.UpdateService.class));
	}
}
