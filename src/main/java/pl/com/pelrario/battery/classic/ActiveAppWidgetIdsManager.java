/*
 * Merges the widget ids passed to onUpdate into a process-wide list. The list is restored once
 * from SharedPreferences and written back whenever it grows, so callers learn whether any id is
 * new. The list lives in a static field that the update service reads directly and that
 * clearActiveAppWidgetIds resets.
 */
package pl.com.pelrario.battery.classic;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;

/**
 * Keeps every widget id seen so far in a static cache. It is saved under KEY_ACTIVE_IDS in
 * Arrays.toString form, e.g. "[3, 7]".
 */
class ActiveAppWidgetIdsManager {

	/*package*/static int[] activeAppWidgetIds = null;

	/*package*/ static void clearActiveAppWidgetIds(){
		activeAppWidgetIds = null;
	}

	/*package*/ static boolean registerIds(Context context, int[] appWidgetIds){
		boolean newWidget = false;

		if(context!=null){
			SharedPreferences settings = context.getSharedPreferences(BatteryWidget.PREFS_NAME, Context.MODE_PRIVATE);
			// The first call after the cache is cleared or the process starts reloads the saved
			// string and reports true, even when every id was already saved.
			if(activeAppWidgetIds==null){
				String idsStr = settings.getString(BatteryWidget.KEY_ACTIVE_IDS, null);
				activeAppWidgetIds = arrayFromString(idsStr);
				newWidget = true;
			}
			if(activeAppWidgetIds==null){
				int len = appWidgetIds.length;
				activeAppWidgetIds = new int[len];
				System.arraycopy(appWidgetIds, 0, activeAppWidgetIds, 0, len);
				newWidget = true;
			}
			else{
				for(int curId : appWidgetIds)
					newWidget |= addIdIfNotPresent(curId);
			}

			if(newWidget){
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(BatteryWidget.KEY_ACTIVE_IDS, Arrays.toString(activeAppWidgetIds));
				editor.commit();
			}
		}
		return newWidget;
	}

	/**
	 * Scans linearly, then grows the array by one copy; the cache must already be non-null.
	 */
	private static boolean addIdIfNotPresent(int id) {
		for(int curId : activeAppWidgetIds){
			if(curId==id)
				return false;
		}

		int curLen = activeAppWidgetIds.length;
		int[] newArray = new int[curLen+1];
		System.arraycopy(activeAppWidgetIds, 0, newArray, 0, curLen);
		newArray[curLen] = id;
		activeAppWidgetIds = newArray;

		return true;
	}

	/**
	 * Reverses Arrays.toString: "[3, 7]" loses its brackets and splits on ", " into "3" and "7",
	 * giving {3, 7}; a null input means nothing was saved.
	 */
	private static int[] arrayFromString(String str){
		int[] ids = null;

		if(str==null){
			ids = null;
		}
		else{
			str = str.replace("[", "").replace("]", "");
			String[] splitted = str.split(", ");
			ids = new int[splitted.length];
			for(int i=0; i<ids.length; i++)
				ids[i] = Integer.parseInt(splitted[i]);
		}

		return ids;
	}

}
