/*
 * Local-services screen: it shows the categories for the user's own city and a grid of other
 * cities, all taken from the HomeEngine shared through the application. The handler is the
 * engine's LOCAL_SERVICE observer only between onResume and onPause, because onPause removes it
 * and initEngine in onResume adds it back. Tapping a city asks the engine for that city's
 * services, and the handler opens BusinessList with the result. While the screen is in front, a
 * strong shake picked up by the accelerometer opens BusinessApp and vibrates once.
 */
package bobo.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import bobo.adapter.BusinessAdapter;
import bobo.adapter.GridViewCityAdapter;
import bobo.control.MBottomBar;
import bobo.control.MyGridView;
import bobo.control.MyListView;
import bobo.engine.ImageManager;
import bobo.entity.BoboCategory;
import bobo.entity.City;
import bobo.functionEngine.HomeEngine;
import bobo.res.SResources;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地服务
 * 
 * 
 */
public class LocalService extends Activity implements View.OnClickListener,
		SensorEventListener {
	//services
	private ImageManager imageManager;
	private HomeEngine homeEngine;
	//data
	private List<BoboCategory> cateList;
	/**
	 * The category the list adapter shows: the first entry of cateList, or the earlier value when
	 * the list is empty.
	 */
	private BoboCategory cate;
	/**
	 * Refers to the engine's own cityList object.
	 */
	private List<City> cityList;
	//views
	private Button btn_back,btn_app;
	private TextView txt_prompt,txt_other;
	private LinearLayout lin_city;
	private MyListView listView;
	private MyGridView gridView;
	private LinearLayout lin_local_service;
	//adapters
	private BusinessAdapter listAdapter;
	/**
	 * Not used anywhere in the shown code.
	 */
	private View[]attachLayout;

	// gridView Adapter
	private GridViewCityAdapter gridAdapter;
	private String titleName = "";
	/**
	 * Chooses what the handler does with MSGWHAT_LOCALSERVICE: open BusinessList for a chosen city
	 * (true) or refresh the list in place (false). It is copied into HomeEngine.isOtherCity each
	 * time it changes.
	 */
	private boolean isOtherCity = false;
	
	//摇晃检测
	private SensorManager mSensorManager;
	private Vibrator vibrator;
	
	/**
	 * MSGWHAT_CITY refreshes the city grid, MSGWHAT_LOCALSERVICE delivers local-service data, and
	 * MSGWHAT_WRONG reports that no network is available.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			if (msg.what == HomeEngine.MSGWHAT_CITY) {// 城市刷新
				if(cityList !=null && cityList.size()>0){
					// The "other cities" label stays hidden until the grid has at least one city.
					txt_other.setVisibility(View.VISIBLE);
				}
				gridAdapter.notifyDataSetChanged();
			} else if (msg.what == HomeEngine.MSGWHAT_LOCALSERVICE) {// 本地服务刷新
				if(isOtherCity){
					Intent intent=new Intent();
					intent.setClass(LocalService.this, BusinessList.class);
					intent.putExtra("position", -2);
					intent.putExtra("listType", 2);
					intent.putExtra("titleName", titleName);
					startActivity(intent);
				}else {
					// bind data
					cateList.clear();
					cateList.addAll(homeEngine.localCateList);
					
					if (cateList != null && cateList.size() > 0) {
						cate = cateList.get(0);
					}
					listAdapter.setCategory(cate);
					listAdapter.notifyDataSetChanged();
				}
			} else if (msg.what == HomeEngine.MSGWHAT_WRONG) {
				Toast.makeText(LocalService.this,"当前网络不可用",Toast.LENGTH_SHORT).show();
			}

		}
	};

	/**
	 * isOtherCity and its static copy are reset before the default city is loaded, so
	 * MSGWHAT_LOCALSERVICE from that load binds in place instead of opening a list.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_service);
		
		imageManager = new ImageManager(this);
		cateList = new ArrayList<BoboCategory>();
		gridAdapter = new GridViewCityAdapter(LocalService.this);
		listAdapter = new BusinessAdapter(LocalService.this);
		
		//摇晃
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE); 
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		//engine
		homeEngine=((BoboApplication)getApplication()).getHomeEngine();
		initControl();
		initEngine();
		//engine data init
		isOtherCity = false;
		HomeEngine.isOtherCity = isOtherCity;
		homeEngine.getLocalService(SResources.LOCATIONCITYID,LocalService.this);//默认加载本地
		homeEngine.initCity();
		//caculate
		cateList.addAll(homeEngine.localCateList);
		if(cateList!=null && cateList.size()>0){
			cate=cateList.get(0);
		}
		// Must be read before initData, which passes it to the grid adapter and checks it to show
		// the label.
		cityList = homeEngine.cityList;
		initData();
	}

	private void initEngine()
	{
		if(homeEngine == null)
		{
			homeEngine = new HomeEngine(LocalService.this);
		}
		homeEngine.setObserver(HomeEngine.LOCAL_SERVICE, handler);
		((BoboApplication)getApplication()).setHomeEngine(homeEngine);
	}

	public void onClick(View v) {
		if (v == btn_back) {
			finish();
		}else if(v==btn_app){
			Intent intent=new Intent();
			intent.setClass(LocalService.this, BusinessApp.class);
			intent.putExtra("titleName", "本地服务");
			// position -1 marks the local-services entry; the shake gesture sends the same extras.
			intent.putExtra("position", -1);
			startActivity(intent);
		}
	}

	private void initControl() {
		// MBottom bar
		MBottomBar mb = (MBottomBar) this.findViewById(R.id.mb);
		if (mb != null) {
			mb.setParent(MBottomBar.SERVICE, true);
		}
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_app=(Button)findViewById(R.id.btn_app);
		txt_prompt = (TextView) findViewById(R.id.txt_prompt);
		lin_local_service=(LinearLayout)findViewById(R.id.lin_local_service);
		lin_city=(LinearLayout)findViewById(R.id.lin_city);
		gridView=(MyGridView)findViewById(R.id.gridview);
		listView=(MyListView)findViewById(R.id.listview);
		
		txt_other=(TextView)findViewById(R.id.txt_other);
		btn_back.setOnClickListener(this);
		btn_app.setOnClickListener(this);
		txt_other.setVisibility(View.GONE);
	}

	private void initData() {

		listAdapter.setCategory(cate);
		listAdapter.setHomeEngine(homeEngine);
		listAdapter.setGroupPosition(0);
		listAdapter.setType(1);
		listAdapter.setImageManager(imageManager);
		listView.setAdapter(listAdapter);
		
		gridAdapter.setList(cityList);
		gridView.setAdapter(gridAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// The flag stays true after this, so later MSGWHAT_LOCALSERVICE results keep opening
				// BusinessList.
				City city = cityList.get(arg2);
				titleName = city.name;
				// locId identifies the city to the engine, and the city name becomes the title of
				// the list that opens.
				String locId = city.locId;
				isOtherCity = true;
				HomeEngine.isOtherCity = isOtherCity;
				homeEngine.getLocalService(locId,LocalService.this);
			}

		});
		if(cityList !=null && cityList.size()>0){
			txt_other.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Adds the handler back after onPause removed it, so results that arrive while another
		// screen is in front are not delivered here.
		initEngine();
		//为系统的重力感应器注册监听器
		mSensorManager.registerListener(this,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	protected void onStop()
	{
		mSensorManager.unregisterListener(this);//取消监听器
		super.onStop();
	}

	
	@Override
	protected void onPause() {
		mSensorManager.unregisterListener(this);//取消监听器
		super.onPause();
		imageManager.clearBitmap();
		// Taken off here, not only in onDestroy, so that engine messages cannot start screens from
		// a paused activity.
		homeEngine.removeObserver(HomeEngine.LOCAL_SERVICE);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();	
		imageManager.clearBitmap();
		homeEngine.removeObserver(HomeEngine.LOCAL_SERVICE);
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		
	}

	public void onSensorChanged(SensorEvent event)
	{
		int sensorType = event.sensor.getType();  
	        //values[0]:X轴，values[1]：Y轴，values[2]：Z轴  
	        float[] values = event.values;  
	           
	        if (sensorType == Sensor.TYPE_ACCELEROMETER){  
	            // 14 m/s² on any axis is above gravity alone (about 9.8), so a resting or slowly
	            // tilted phone does not trigger it; a reading of 15 on the Y axis does.
	            if ((Math.abs(values[0]) > 14 
	                    || Math.abs(values[1]) > 14 
	                    || Math.abs(values[2]) > 14)  ){ 
	            	// Removed first so one shake opens only one screen; onResume registers the
	            	// listener again when the user comes back.
	            	mSensorManager.unregisterListener(this);
	            	Intent intent=new Intent();
	    			intent.setClass(LocalService.this, BusinessApp.class);
	    			intent.putExtra("titleName", "本地服务");
	    			intent.putExtra("position", -1);
	    			startActivity(intent);
	            	// Vibrates for 500 milliseconds to confirm the shake.
	            	vibrator.vibrate(500);  
	            } 
	        } 
		
	}
	
}
