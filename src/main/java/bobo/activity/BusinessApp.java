/*
 * Lists the apps of one business category group in a ListView, using the shared HomeEngine's
 * category and the group index passed in the launching intent. onCreate reads the extras, builds
 * the adapter, image manager and an UpdateReceiver, asks the engine for the group, then wires
 * views and fills the list. The receiver is given to the adapter and registered for
 * DownloadService broadcasts until onDestroy. The accelerometer is listened to only while the page
 * is in the foreground, and a hard shake closes the page with a vibration.
 */
package bobo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import bobo.adapter.AppAdapter;
import bobo.engine.ImageManager;
import bobo.entity.BoboCategory;
import bobo.functionEngine.HomeEngine;
import bobo.service.DownloadService;
import bobo.service.UpdateReceiver;

public class BusinessApp extends Activity implements View.OnClickListener,
		SensorEventListener {

	private Button btn_back, btn_app;
	private TextView txt_titleName, txt_prompt;
	private String titleName;
	private ListView listview;
	private UpdateReceiver mReceiver;
	private HomeEngine homeEngine;
	private AppAdapter adapter;
	private ImageManager imageManager;
	private BoboCategory category;
	/**
	 * Stays -1 when the intent carries no extras, and is passed unchanged to the engine and the
	 * adapter.
	 */
	private int groupPosition = -1;
	private SensorManager mSensorManager;
	private Vibrator vibrator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.business_list);
		Bundle bundle = getIntent().getExtras();
		if (null != bundle) {
			titleName = bundle.getString("titleName");
			groupPosition = bundle.getInt("position");
		}
		adapter = new AppAdapter(this);
		imageManager = new ImageManager(this);
		mReceiver = new UpdateReceiver(this);
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// The engine may be null if nothing has stored one in the application, so every use below
		// is guarded.
		homeEngine = ((BoboApplication) this.getApplication()).getHomeEngine();
		if (null != homeEngine)
			homeEngine.getBusinessApp(groupPosition);
		initControl();
		initData();
	}

	/**
	 * Called from onDestroy to undo the registration made at the end of initData.
	 */
	public void unBindService() {
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
	}
	

	public void onClick(View v) {
		if (v == btn_back) {
			finish();
		}
	}

	private void initControl() {
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_app = (Button) findViewById(R.id.btn_app);
		txt_titleName = (TextView) findViewById(R.id.txt_titleName);
		listview = (ListView) findViewById(R.id.listview);
		txt_prompt = (TextView) findViewById(R.id.txt_prompt);
		// INVISIBLE keeps the button's space in the title bar while hiding it.
		btn_app.setVisibility(Button.INVISIBLE);
		btn_back.setOnClickListener(this);
	}

	private void initData() {
		txt_titleName.setText(titleName);
		// The list is shown only for a non-empty category; a null engine, null category or empty
		// content falls through to the prompt text instead.
		category = null != homeEngine ? homeEngine.category : null;
		if (category != null && category.content != null
				&& category.content.size() > 0) {
			adapter.setCategory(category);
			adapter.setGroupPosition(groupPosition);
			adapter.setImageManager(imageManager);
			// The adapter shares the same receiver that is registered just below for
			// DownloadService.ACTION.
			adapter.setmReceiver(mReceiver);
			listview.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		} else {
			listview.setVisibility(View.GONE);
			txt_prompt.setVisibility(View.VISIBLE);
		}
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DownloadService.ACTION);
		registerReceiver(mReceiver, intentFilter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered on each resume and unregistered in both onPause and onStop, so shake events
		// arrive only while the page is visible.
		mSensorManager
				.registerListener(this, mSensorManager
						.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
						SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	protected void onStop() {
		mSensorManager.unregisterListener(this);
		super.onStop();
	}

	@Override
	protected void onPause() {
		mSensorManager.unregisterListener(this);
		super.onPause();
		// Bitmaps are released whenever the page leaves the foreground, and again in onDestroy.
		imageManager.clearBitmap();
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	// 摇晃手机时关闭页面并振动
	public void onSensorChanged(SensorEvent event) {
		int sensorType = event.sensor.getType();
		float[] values = event.values;
		if (sensorType == Sensor.TYPE_ACCELEROMETER) {
			// Accelerometer values are in m/s²; at rest gravity is about 9.8 on one axis, so
			// readings like {0.2, 9.8, 1.1} stay below 14, while a shake reaching 15 on any axis
			// closes the page.
			int shakeThreshold = 14;
			if ((Math.abs(values[0]) > shakeThreshold || Math.abs(values[1]) > shakeThreshold || Math
					.abs(values[2]) > shakeThreshold)) {
				// Unregistering first stops later events in the same burst from calling finish
				// again.
				mSensorManager.unregisterListener(this);
				finish();
				vibrator.vibrate(500);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		imageManager.clearBitmap();
		unBindService();
	}
}
