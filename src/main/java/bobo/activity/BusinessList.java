/*
 * Shows the businesses of one category taken from the application-wide HomeEngine and lets the
 * user jump to the BusinessApp page for that category. onCreate reads the position, list type and
 * title from the launching intent and picks the matching category list from the engine. It then
 * wires the views and hands the category, engine and ImageManager to a BusinessAdapter. The app
 * button and a strong shake of the phone both start BusinessApp with the same title and position
 * extras. The accelerometer listener is active from onResume until onPause or onStop, and cached
 * bitmaps are cleared on pause and on destroy.
 */
package bobo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import bobo.adapter.BusinessAdapter;
import bobo.engine.ImageManager;
import bobo.entity.BoboCategory;
import bobo.functionEngine.HomeEngine;

import java.util.List;

public class BusinessList extends Activity implements View.OnClickListener,SensorEventListener{
	private Button btn_back, btn_app; //返回按钮  应用
	private TextView txt_titleName; //标题
	private int groupPosition; //主类别下标
	private int type;  //1：主类别   其它值：其它本地生活
    private String titleName; //标题名
    
    private ListView listview;
    private BusinessAdapter adapter;
    private List<BoboCategory> boboList; //主类别列表
    
    private HomeEngine homeEngine;
    private ImageManager imageManager;
    
    private SensorManager mSensorManager;
    private Vibrator vibrator;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.business_list);
		
		adapter=new BusinessAdapter(this);
		imageManager=new ImageManager(this);
		
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE); 
		vibrator=(Vibrator)this.getSystemService(Context.VIBRATOR_SERVICE);
		
		// Without extras the fields keep their defaults: position 0, type 0 and a null title. The
		// other-local-life list is then used, and the title comes from the category or the
		// fallback label.
		Bundle bundle=this.getIntent().getExtras();
		if(bundle!=null){
			groupPosition=bundle.getInt("position"); //主类别下标
			type=bundle.getInt("listType");		//区分是否主类别
			titleName=bundle.getString("titleName");
		}
		
		// The engine is shared through the application object; if it is null, boboList stays null
		// and initData carries on with a null category.
		homeEngine=((BoboApplication)getApplication()).getHomeEngine();
		if(homeEngine!=null){
			if(type==1){ //主类别
				boboList=homeEngine.boboList;
			}
			else{ //其它本地生活
				boboList=homeEngine.otherLocalCateList;
			}
		}
		
		initControl();
		initData();
	}

	@Override
	public void onClick(View v) {
		if(v==btn_back){
			finish();
		}
		//进入应用页
		else if(v==btn_app){
			Intent intent=new Intent();
			intent.setClass(BusinessList.this, BusinessApp.class);
			intent.putExtra("titleName", titleName);
			intent.putExtra("position", groupPosition);
			startActivity(intent);
		}
	}
	
	
	/**
	 * 控件初始化
	 */
	private void initControl() {
		btn_back=(Button)findViewById(R.id.btn_back);
		btn_app=(Button)findViewById(R.id.btn_app);
		txt_titleName=(TextView)findViewById(R.id.txt_titleName);
		listview=(ListView)findViewById(R.id.listview);
		
		btn_back.setOnClickListener(this);
		btn_app.setOnClickListener(this);
	}
	
	/**
	 * 加载数据
	 */
	private void initData() {
		BoboCategory boboCategory=null;
		
		if(type==1){ //主类别
			// groupPosition must be a valid index into the main list, or get throws; the
			// other-local-life branch always shows its first entry.
			boboCategory=boboList!=null?boboList.get(groupPosition):null;
		}
		else{
			//其它本地生活
			boboCategory=boboList!=null?boboList.get(0):null;
		}

		//设置标题
		if(titleName==null || titleName.length()<1){ //分类名为空
			// A title from the intent wins. Otherwise the category name is used when non-empty,
			// and only after that the fixed default label.
			if(boboCategory!=null && boboCategory.name!=null && boboCategory.name.length()>0){
				titleName=boboCategory.name;
			}
			else{
				titleName="电话导航";
			}
		}
		txt_titleName.setText(titleName);
		
		//设置主类别
		adapter.setCategory(boboCategory);
		//设置数据类
		adapter.setHomeEngine(homeEngine);
		//设置主类下标
		adapter.setGroupPosition(groupPosition);
		//设置1 主类别列表（显示多个子类别）
		adapter.setType(1);
		//设置商户图片
    	adapter.setImageManager(imageManager);
		// The adapter is set to type 1 whichever list the category came from; every adapter
		// setting is made before it is attached here.
		listview.setAdapter(adapter);
	}
	
	
	
	
	//传感器显示
	/**
	 * 加速度传感器数据更改
	 * AccuracyChanged 精度值 0 不可靠的 1低 2中 3高
	 * SensorChanged 感应器类型
	 * Sensor.TYPE_GYROSCOPE:        //陀螺仪
     * Sensor.TYPE_MAGNETIC_FIELD:   //磁场
     * Sensor.TYPE_ACCELEROMETER:    //加速度
	 */
	protected void onResume() {
		// Registering here pairs with unregistering in onPause and onStop, so shake detection runs
		// only while the page is in front. It is also re-armed after a shake has unregistered it.
		super.onResume();
		
		//参数一，侦听器实现类即程序本身   this 当前activity
		//参数二，Sensor对象
		//参数三，sensor更新速度           
        //SENSOR_DELAY_FASTEST:'0',    最快
        //SENSOR_DELAY_GAME: '1',      适合游戏的频率
        //SENSOR_DELAY_NORMAL: '3',    普通
        //SENSOR_DELAY_UI: '2',        适合普通用户界面（UI）频率
		mSensorManager.registerListener(this, 
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 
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
		
		// Bitmaps are released whenever the page leaves the foreground; onDestroy clears them
		// again.
		imageManager.clearBitmap();
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		int sensorType = event.sensor.getType();  
		float[] values = event.values; 
		// A reading above 12 m/s² on any single axis counts as a shake. Gravity alone gives about
		// 9.8 on the downward axis, so a phone lying still stays below the limit. For example 3,
		// 13.5, 2 triggers it, while 9.8, 1, 0.5 does not.
		if (sensorType == Sensor.TYPE_ACCELEROMETER) {  
			//摇动手机进入应用页
			if ((Math.abs(values[0])> 12||Math.abs(values[1])>12||Math.abs(values[2])> 12)) {
				// Unregistering first stops further high readings from the same shake from
				// starting BusinessApp several times; onResume registers the listener again when
				// the user comes back.
				mSensorManager.unregisterListener(this);
				Intent intent=new Intent();
				intent.setClass(BusinessList.this, BusinessApp.class);
				intent.putExtra("titleName", titleName);
				intent.putExtra("position", groupPosition);
				startActivity(intent);
				
	            //震动提示  
				vibrator.vibrate(500);
			}  
		}  
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		imageManager.clearBitmap();
	}
}
