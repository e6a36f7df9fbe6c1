/*
 * Lets the user pick one of three battery widget colour designs when a home-screen widget is
 * placed. Taps on all three preview images reach onClick, which maps the tapped image to a design
 * index, saves it in default shared preferences under a key built from the widget id, shows the
 * matching image in the widget, and returns the id to the host.
 */
package pl.com.pelrario.battery.classic;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

public class WidgetConfigurationActivity extends Activity implements View.OnClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.configuration);
		// set listeners
		ImageView purpleWidget;
		ImageView orangeWidget;
		ImageView blueWidget;
		blueWidget = (ImageView) this.findViewById(R.id.imageViewBlue);
		blueWidget.setOnClickListener(this);
		purpleWidget = (ImageView) this.findViewById(R.id.imageViewPurple);
		purpleWidget.setOnClickListener(this);
		orangeWidget = (ImageView) this.findViewById(R.id.imageViewOrange);
		orangeWidget.setOnClickListener(this);
		// Leaving the screen without a tap hands the host a cancelled result, so the widget is not
		// added.
		setResult(RESULT_CANCELED);
	}
	public void onClick(View view) {
		// design index: 0 = purple, 1 = orange, 2 = blue
		int design = 0;
		// Any other view id leaves design at 0, the purple default.
		switch(view.getId()){
		case R.id.imageViewPurple:
			design = 0;
			break;
		case R.id.imageViewOrange:
			design = 1;
			break;
		case R.id.imageViewBlue:
			design = 2;
			break;
		}
		int appWidgetId = this.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Widget 7 picking orange stores key "ID7" with value 1.
		editor.putInt("ID"+appWidgetId, design);
		editor.commit();
		Log.d("Battery Widget","ID"+appWidgetId+" "+design);
		// A fresh layout is sent, and only the chosen image's visibility is set.
		RemoteViews views = new RemoteViews(this.getPackageName(),
		    R.layout.widget);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
		switch(design){
		case 0:
			views.setViewVisibility(R.id.battery_image_purple, View.VISIBLE);
			Log.d("", "visibility set");
			break;
		case 1:
			views.setViewVisibility(R.id.battery_image_orange, View.VISIBLE);
			break;
		case 2:
			views.setViewVisibility(R.id.battery_image_blue, View.VISIBLE);
			break;
		}
		appWidgetManager.updateAppWidget(appWidgetId, views);
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// The widget id must go back with RESULT_OK for the host to finish placing the widget.
		setResult(RESULT_OK, resultValue);
		finish();
	}
	

}
