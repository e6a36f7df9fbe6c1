/*
 * Drives a battery-level home screen widget: the provider records widget ids and starts
 * UpdateService, which registers for battery broadcasts and repaints the widgets from values kept
 * in SharedPreferences. onUpdate passes the ids and a new-widget flag to the service through the
 * start intent, and the service keeps its receiver and id list between starts. Removing widgets
 * stops the service. Enabling or disabling the provider wipes the saved preferences and the static
 * id cache, so a fresh set of widgets starts from nothing.
 */
package pl.com.pelrario.battery.classic;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

public class BatteryWidget extends AppWidgetProvider {
	
	static final String KEY_PREV_LEVEL = "KEY_PREV_LEVEL";
	static final String KEY_PREV_STATUS = "KEY_PREV_STATUS";
	static final String KEY_SCALE = "KEY_SCALE";
	static final String KEY_ACTIVE_IDS = "KEY_ACTIVE_IDS";

	static final String LOG_TAG = BatteryWidget.class.getSimpleName();
	/**
	 * Build.VERSION.SDK holds the API level as a string and is parsed once, when the class loads.
	 */
	static final int SDK_VERSION = Integer.parseInt(Build.VERSION.SDK);

	public static String PREFS_NAME = "BATWIDG_PREFS";
	public static String KEY_LEVEL = "BATWIDG_LEVEL";
	public static String KEY_CHARGING = "BATWIDG_CHARGING";
	
	/**
	 * Runs when the first instance of the widget is placed; clearing here drops ids and previous
	 * readings left over from earlier instances.
	 */
	public void onEnabled(Context context)
	{
		clearSettings(context);

		super.onEnabled(context);
	}

	public void onReceive(Context context, Intent intent) 
	{
        //Platforms up to SDK 3 don't dispatch the delete action to onDeleted
		final String action = intent.getAction();
        if (SDK_VERSION<=Build.VERSION_CODES.CUPCAKE && AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // An intent without a valid id is ignored instead of being passed on.
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
                this.onDeleted(context, new int[] { appWidgetId });
        } 
        else
        {
            //let android dispatch the onUpdate and all other methods
            super.onReceive(context, intent);
        }

	}
	
	public void onDisabled(Context context) 
	{
		super.onDisabled(context);

		//Stop the update service
		try
		{
			context.stopService(new Intent(context, UpdateService.class));
		}
		catch(Exception ex)
		{
			Log.e(LOG_TAG, "", ex);
		}
		
		clearSettings(context);
	}
    
    public void onDeleted(Context context, int[] appWidgetIds)
    {
    	super.onDeleted(context, appWidgetIds);

    	try
		{
			// Stopping the service also unregisters its battery receiver in onDestroy, so it is
			// started again for the widgets that remain.
			context.stopService(new Intent(context, UpdateService.class));
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			int[] ids = manager.getAppWidgetIds(new ComponentName(context, BatteryWidget.class));
			// Only when some widgets remain is onUpdate called, which restarts the service with
			// their ids; with none left, the service stays stopped.
			if(ids.length > 0)
				onUpdate(context, manager, ids);
		}
		catch(Exception ex)
		{
			Log.e(LOG_TAG, "", ex);
		}
    }
	
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,int[] appWidgetIds) 
	{
		// True when an id was not yet in the shared cache, or on the first call after the cache
		// was emptied; the service then repaints every cached id.
		boolean newWidget = ActiveAppWidgetIdsManager.registerIds(context, appWidgetIds);

		//Start the update service with the widget ids
		Intent i = new Intent(context, UpdateService.class);
		i.putExtra(EXTRA_NEW_WIDGET, newWidget);
		i.putExtra(WIDGET_IDS, appWidgetIds);
		context.startService(i);		
	}
	
	/**
	 * Resetting the static cache makes the next registerIds reload from preferences, which are
	 * emptied here, so it starts again from the ids it is given.
	 */
	private static void clearSettings(Context context)
	{
		//clear data from preferences
		ActiveAppWidgetIdsManager.clearActiveAppWidgetIds();
		if(context!=null){
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.remove(KEY_PREV_LEVEL);
			editor.remove(KEY_PREV_STATUS);
			editor.remove(KEY_LEVEL);
			editor.remove(KEY_CHARGING);
			editor.remove(KEY_SCALE);
			editor.remove(KEY_ACTIVE_IDS);
			editor.commit();
		}
	}

	private static final String EXTRA_NEW_WIDGET = "EXTRA_NEW_WIDGET";
	public static final String WIDGET_IDS = "WIDGET_IDS";
	/**
	 * A started service that owns the battery receiver and repaints the widgets; its state lives
	 * in instance fields, so a new instance after stopService starts from scratch.
	 */
	public static class UpdateService extends Service 
	{
		/**
		 * Ten images per colour, for 10% through 100%, indexed by getResourceByBatteryLevel; the
		 * ascending order must be kept.
		 */
		private final static int[] PURPLE = new int[]{
			R.drawable.purple_p10, R.drawable.purple_p20, R.drawable.purple_p30,
			R.drawable.purple_p40, R.drawable.purple_p50, R.drawable.purple_p60,
			R.drawable.purple_p70, R.drawable.purple_p80, R.drawable.purple_p90,
			R.drawable.purple_p100
		},
		BLUE = new int[]{
			R.drawable.blue_p10, R.drawable.blue_p20, R.drawable.blue_p30,
			R.drawable.blue_p40, R.drawable.blue_p50, R.drawable.blue_p60,
			R.drawable.blue_p70, R.drawable.blue_p80, R.drawable.blue_p90,
			R.drawable.blue_p100
		},
		ORANGE = new int[]{
			R.drawable.orange_p10, R.drawable.orange_p20, R.drawable.orange_p30,
			R.drawable.orange_p40, R.drawable.orange_p50, R.drawable.orange_p60,
			R.drawable.orange_p70, R.drawable.orange_p80, R.drawable.orange_p90,
			R.drawable.orange_p100
		};
		
		/**
		 * The ids repainted on each later start; set from the first start's intent, or replaced by
		 * the cached list when a new widget appears.
		 */
		int[] widgetIds;

		/**
		 * Non-null once the receiver is registered; it marks the first start and tells onDestroy
		 * there is something to unregister.
		 */
		BatteryInfo mBI = null;

		public void onStart(Intent intent, int startId)
		{
			// The first start only registers the receiver and records the widget ids. A later start
			// that saw a new widget takes every id registered so far, and only later starts redraw.
			// Android restarts a killed service with no intent; the next onUpdate's start counts as
			// its first.
			if(intent == null)
				return;
			if(mBI == null)
			{
				mBI = new BatteryInfo();
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
				registerReceiver(mBI, intentFilter);

				widgetIds = intent.getExtras().getIntArray(WIDGET_IDS);
			}
			else
			{
				boolean isNewWidget = intent.getBooleanExtra(EXTRA_NEW_WIDGET, false);
				if(isNewWidget)
					widgetIds = ActiveAppWidgetIdsManager.activeAppWidgetIds;
				// buildUpdate returns null when nothing changed since the last repaint, which
				// skips every widget update.
				RemoteViews updateViews = buildUpdate(this, isNewWidget);
				if(updateViews != null)
				{
					try
					{
						ComponentName thisWidget = new ComponentName(this,BatteryWidget.class);
						if(thisWidget!=null)
						{
							AppWidgetManager manager = AppWidgetManager.getInstance(this);
							// The whole provider gets the shared views first, then each id below
							// gets its own copy.
							if(manager!=null)
								manager.updateAppWidget(thisWidget, updateViews);
							for (int i = 0; i < widgetIds.length; i++) {
								// Each widget's last update carries the shared views with its own colour made
								// visible, since a host that rebuilds the widget applies only that update.
								Parcel parcel = Parcel.obtain();
								// Writing to a parcel and reading it back gives an independent
								// copy, so making one colour visible does not carry over into the
								// next widget's views.
								updateViews.writeToParcel(parcel, 0);
								parcel.setDataPosition(0);
								RemoteViews rv = new RemoteViews(parcel);
								parcel.recycle();
								SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
								// The colour choice is kept per widget in default preferences
								// under "ID" plus the widget id: 0 is purple, 1 orange, 2 blue,
								// and a missing entry falls back to purple.
								int widgetVariant = preferences.getInt("ID" + widgetIds[i], 0);

								int batteryImageId = 0;
								switch (widgetVariant) {
								case 0:
									batteryImageId = R.id.battery_image_purple;
									break;
								case 1:
									batteryImageId = R.id.battery_image_orange;
									break;
								case 2:
									batteryImageId = R.id.battery_image_blue;
									break;
								}

								rv.setViewVisibility(batteryImageId, View.VISIBLE);
								manager.updateAppWidget(widgetIds[i], rv);
							}
						}
					}
					catch(Exception ex)
					{
						Log.e(LOG_TAG,"",ex);
					}
				}
			}
		}

		public void onDestroy()
		{
			super.onDestroy();

			try
			{
				// Unregisters only if onStart registered the receiver; a service stopped before
				// any start with an intent has none.
				if(mBI!=null)
					unregisterReceiver(mBI);
			}
			catch(Exception ex)
			{
				Log.e(LOG_TAG,"",ex);
			}
		}

		public RemoteViews buildUpdate(Context context, boolean isNewWidget)
		{
			RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget);	//Required to update the widget

			try
			{
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				if(settings==null){
					return null;
				}

				int prevLevel = settings.getInt(KEY_PREV_LEVEL, -1);
				int prevStatus = settings.getInt(KEY_PREV_STATUS, -1);

				int level = settings.getInt(KEY_LEVEL, 0);
				int status = settings.getInt(KEY_CHARGING, 0);

				// Unless a widget was just added, an unchanged level and status skips the repaint;
				// a prevLevel of -1 means no repaint has been recorded yet.
				if(!isNewWidget){
					if(prevLevel > -1 && prevLevel==level && prevStatus == status)
						return null;
				}

				// The current reading is stored before drawing so that the next call can compare
				// against it.
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt(KEY_PREV_LEVEL, level);
				editor.putInt(KEY_PREV_STATUS, status);
				editor.commit();

				int chargingIndic = settings.getInt(KEY_CHARGING, BatteryManager.BATTERY_STATUS_UNKNOWN);
				if(chargingIndic==BatteryManager.BATTERY_STATUS_CHARGING)
				{
				}

				//Scale
				int scale = settings.getInt(KEY_SCALE, 100);				
				//Fall back to 100 for an invalid scale
				if(scale <= 0)
					scale = 100;
				
				
				// Integer percent of the scale, truncated: a level of 45 on a scale of 200 gives
				// 22.
				int percent = (level*100)/scale;
				// A full battery shows "100" with no sign; other values get one, e.g. "22%".
				String lvlStr = (percent == 100) ? "100" : String.valueOf(percent) + "%";			
				
				// All three colour images are set here; onStart then makes only the widget's own
				// colour visible.
				updateViews.setImageViewResource(R.id.battery_image_purple, getResourceByBatteryLevel(percent, 0));
				updateViews.setImageViewResource(R.id.battery_image_orange, getResourceByBatteryLevel(percent, 1));
				updateViews.setImageViewResource(R.id.battery_image_blue, getResourceByBatteryLevel(percent, 2));

				updateViews.setTextViewText(R.id.battery_lvl, level == 0 ? " 0%" : lvlStr);
			}
			catch(Exception ex)
			{
				Log.e(LOG_TAG,"",ex);
			}

			try
			{
				Intent infoBoardIntent = new Intent(context, InfoBoardActivity.class);
				PendingIntent infoBoardPendingIntent = PendingIntent.getActivity(context, 0, infoBoardIntent, 0);
				// Tapping anywhere on the widget root opens InfoBoardActivity.
				updateViews.setOnClickPendingIntent(R.id.widget, infoBoardPendingIntent);
			}
			catch(Exception ex)
			{
				Log.e(LOG_TAG,"",ex);
			}

			return updateViews;
		}

		public IBinder onBind(Intent intent) 
		{
			return null;
		}

		private int getResourceByBatteryLevel(int percent, int color) {
			int[] res = PURPLE;
			switch (color) {
			case 0:
				res = PURPLE;
				break;
			case 1:
				res = ORANGE;
				break;
			case 2:
				res = BLUE;
				break;
			}
			// Rounds to the nearest ten with halves going up: 45 gives index 4 (p50), 44 gives 3
			// (p40) and 100 gives 9 (p100). Java division truncates toward zero, so 0 to 4 give
			// index 0 (p10).
			int index = (percent - 5) / 10;
			return index < 0 ? res[0] : res[index];
		}
	}
}
