/*
 * Shows the current battery level and temperature and the on/off state of Wi-Fi, GPS and
 * Bluetooth, with shortcuts to the matching system screens. Battery values arrive through a
 * receiver registered in onCreate and removed in onDestroy. The radio icons are read once at
 * creation and not refreshed. Every button either opens a settings screen or toggles Wi-Fi, then
 * finishes the activity.
 */
package pl.com.pelrario.battery.classic;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

public class InfoBoardActivity extends Activity implements View.OnClickListener {
	private TextView tvLevel;
	private TextView tvHealth;
	private TextView tvTemperature;

	private Button btnBattery,btnDisplay;
	private ImageButton buttonWifi, buttonGPS, buttonBT;
	/**
	 * Latest values copied from each battery broadcast.
	 */
	int health, temperature, level;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Extras are read by name; a missing extra reads as 0.
			level = intent.getIntExtra("level", 0);
			temperature = intent.getIntExtra("temperature", 0);
			health = intent.getIntExtra("health", 0);

			tvLevel.setText(String.valueOf(level) + "%");
			tvHealth.setText("OK");
			// Temperature arrives in tenths of a degree Celsius, so 312 displays as "31 C" after
			// integer division.
			tvTemperature.setText(String.valueOf(temperature/10) + " C");

		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		tvLevel = (TextView) findViewById(R.id.textViewLevelVal);
		tvHealth = (TextView) findViewById(R.id.textViewHealthVal);
		tvTemperature = (TextView) findViewById(R.id.textViewTemperatureVal);
		

		btnBattery = (Button) findViewById(R.id.buttonBattery);
		btnDisplay = (Button) findViewById(R.id.buttonDisplay);
		buttonBT = (ImageButton) findViewById(R.id.imageButtonBT);
		buttonGPS = (ImageButton) findViewById(R.id.imageButtonGPS);
		buttonWifi = (ImageButton) findViewById(R.id.imageButtonWifi);
		

		btnBattery.setOnClickListener(this);
		btnDisplay.setOnClickListener(this);
		buttonBT.setOnClickListener(this);
		buttonGPS.setOnClickListener(this);
		buttonWifi.setOnClickListener(this);

		// ACTION_BATTERY_CHANGED is sticky, so registering delivers the last reading at once and
		// the labels fill in without waiting for a change.
		registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		boolean isWifiOn = manager.isWifiEnabled();
		buttonWifi.setImageResource(isWifiOn ? R.drawable.wifi_green : R.drawable.wifi_red);
		
		LocationManager lManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean isGPSOn = lManager.isProviderEnabled(LocationManager.GPS_PROVIDER);		
		buttonGPS.setImageResource(isGPSOn ? R.drawable.gps_green : R.drawable.gps_red);

		try {
			// Bluetooth state comes from the BLUETOOTH_ON secure setting: 0 shows red and any
			// other value green; if the setting is absent, the icon is left unchanged.
			int btvalue = Settings.Secure.getInt(getContentResolver(), Settings.Secure.BLUETOOTH_ON);
			buttonBT.setImageResource(btvalue == 0 ? R.drawable.bt_red : R.drawable.bt_green);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}

	}



	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver in onCreate, so the receiver does not outlive the
		// activity.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		// Ids are checked one after another, and each view matches at most one handler.
		if (view.getId() == R.id.buttonBattery)
			onBatteryButtonClicked();
		if (view.getId() == R.id.buttonDisplay)
			onDisplayButtonClicked();
		if (view.getId() == R.id.imageButtonWifi)
			onWifiButtonClicked();
		if (view.getId() == R.id.imageButtonBT)
			onBTButtonClicked();
		if (view.getId() == R.id.imageButtonGPS)
			onGPSButtonClicked();
	}

	private void onBTButtonClicked() {
		// The Bluetooth button opens the general wireless settings screen in its own task, and
		// this activity finishes right after.
		Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}
	
	private void onGPSButtonClicked() {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);				
		startActivity(intent);
		finish();
	}

	private void onWifiButtonClicked() {
		WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);  
		boolean isWifiOn = manager.isWifiEnabled();
		// Flips Wi-Fi from the state read just before; the toast names the new state, so Wi-Fi
		// that was on reports disabled.
		manager.setWifiEnabled(!isWifiOn);
		Toast.makeText(this, isWifiOn ? R.string.toast_wifi_disabled : R.string.toast_wifi_enabled, Toast.LENGTH_SHORT).show();
		finish();		
	}

	private void onDisplayButtonClicked() {
		Intent intent = new Intent("com.android.settings.DISPLAY_SETTINGS");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		startActivity(intent);
		finish();				
	}



	private void onBatteryButtonClicked() {
		// Opens the system battery usage screen; unlike the other shortcuts, it adds no task flag
		// or category.
		Intent intent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
		startActivity(intent);
		finish();
	}

}
