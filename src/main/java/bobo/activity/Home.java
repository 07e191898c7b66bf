/*
 * Home screen: it shows a weather bar, an ad banner and a category list, all read from a
 * HomeEngine that is shared through the application. onCreate registers the handler as the
 * engine's HOME observer and then starts a background thread that loads weather, businesses, logs
 * and ads; each result comes back as a handler message that redraws one part of the screen. It
 * also parses the new-version string into a link and a force level, and may offer a download
 * through DownloadService. Back asks for confirmation, and onDestroy ends the whole process.
 */
package bobo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bobo.adapter.CateAdapter;
import bobo.control.MBottomBar;
import bobo.control.WeatherDialog;
import bobo.engine.AdManager;
import bobo.engine.ImageManager;
import bobo.engine.RemoteResRefresh;
import bobo.entity.BoboCategory;
import bobo.functionEngine.HomeEngine;
import bobo.push.PushService;
import bobo.res.SResources;
import bobo.service.DownloadService;
import bobo.service.FYADDownLoadService;
import bobo.service.UpdateReceiver;
import bobo.suizong.ADApi;
import bobo.tools.UiUtils;
import bobo.weather.TWeather;

import java.util.Calendar;
import java.util.List;

/**
 * 首页
 * 
 * 
 */
public class Home extends Activity implements View.OnClickListener{
	
	/**
	 * Created in onCreate and shared by the ad manager and the category adapter; its bitmaps are
	 * cleared in onPause and again in onDestroy.
	 */
	private ImageManager imageManager;
	public HomeEngine homeengine;
	private CateAdapter adapter;
	
	private Button btn_search;
	private ListView listview;
	private TWeather weather;
	/**
	 * Points at the engine's own list object, so the adapter and the engine share the same list.
	 */
	private List<BoboCategory> boboList;
	
	//天气
	private RelativeLayout rel_weather;
	private ImageView img_t;
	private TextView txt_city,txt_tem;
	
	//广告
	private View adview;
    private AdManager adManager;
    
  //自动更新接收器
	private UpdateReceiver mReceiver;
	/**
	 * Set by handleUpdata and read by the download dialog's confirm button, which hands it to the
	 * receiver and to DownloadService.
	 */
	String m_updateLink = null;
	/**
	 * Holds "0", "1" or "2" from the update string; "2" is used when the string has no force=
	 * part.
	 */
	String force = null;
	String saveFile;

	//广告接口
	private ADApi mAdApi;
    private WebView webview_ad;
    
    /**
     * Runs on the main thread. MSGWHAT_WEATHER redraws the weather bar; MSGWHAT_BUSINESS and
     * REFRESH_CATEGORY both redraw the category list; MSGWHAT_AD sets the banner again from the
     * saved ads. The engine reaches it through the HomeEngine.HOME observer key.
     */
    private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == HomeEngine.MSGWHAT_WEATHER)
			{
				setWeather();
			}
			else if(msg.what == HomeEngine.MSGWHAT_BUSINESS)
			{
				adapter.notifyDataSetChanged();
			}
			else if(msg.what == HomeEngine.REFRESH_CATEGORY)
			{
				adapter.notifyDataSetChanged();
			}
			else if(msg.what == HomeEngine.MSGWHAT_AD)
			{
				adManager.initAd();
				adManager.getAd(1, adview);
			}
		}
	};

	boolean isSearch = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.home);
		adManager = new AdManager(this);
		imageManager = new ImageManager(this);
		// May be null on the first launch; initEngine then creates the engine, so weather and
		// boboList can only be read after that call.
		homeengine = ((BoboApplication)this.getApplication()).getHomeEngine();
		initControl();
		initEngine();
		weather = homeengine.weather;
		boboList = homeengine.boboList;
		bindObserver();
		initData();
		// Started only after initData has built the adapter, because handler messages from this
		// thread call adapter.notifyDataSetChanged.
		initBusinessThread initThread = new initBusinessThread();
		initThread.start();
		// Runs after bindObserver so that mReceiver already exists when the confirm button calls
		// setUrl on it.
		this.handleUpdata(SResources.X_newVersion, true);
		//fouyoo广告服务
		this.startFYADService();
		//启动推送广告服务
		this.startPushADService();
		webview_ad=(WebView)findViewById(R.id.WebView_ad);
		mAdApi = new ADApi(this);
		mAdApi.setWebView(webview_ad);
	}
	//启动推送广告服务,只通知无需调用接口
		private void startPushADService(){
			Intent notifyintent=new Intent();
			// Stops any running instance first, so each launch of this screen restarts the push
			// service.
			this.stopService(new Intent(this,PushService.class));
			notifyintent.setClass(this, PushService.class);
			startService(notifyintent);
		}
		//启动fouyoo广告服务
	private void startFYADService(){
			Intent servicesintent=new Intent();
			servicesintent.setClass(this, FYADDownLoadService.class);
			startService(servicesintent);
		}
		protected void onResume() {
			super.onResume();
			//检测到有数据刷新
			if(mAdApi!=null)
      {
			// Runs on every return to the screen, not only the first.
			mAdApi.requestHeader();
			}
		}
		
	/**
	 * The engine is shared through the application. One is created only when none exists, then
	 * stored back. The HomeEngine.HOME key must match the removeObserver call in onDestroy.
	 */
	private void initEngine()
	{
		if(homeengine == null)
		{
			homeengine = new HomeEngine(Home.this);
		}
		homeengine.setObserver(HomeEngine.HOME, handler);
		((BoboApplication)this.getApplication()).setHomeEngine(homeengine);
	}

	public void onClick(View v) {
		if(v == btn_search){
			Intent intent=new Intent();
			intent.setClass(Home.this,BusinessSearch.class);
			startActivity(intent);
		}else if(v == rel_weather){
			if(weather!=null){
				WeatherDialog dialog = new WeatherDialog(Home.this, R.style.dialog);
				dialog.show();
			}
		}
		
	}
	
	//解绑服务
	public void unBindService()
	{
		if (mReceiver != null)
		{
			unregisterReceiver(mReceiver);
		}
	}
	
	private void bindObserver()
	{
		// m_updateLink is still null here because handleUpdata runs later; the real link is passed
		// in only when the user confirms a download.
		mReceiver = new UpdateReceiver(this);
		mReceiver.setUrl(m_updateLink);
		//注册广播接收器
		IntentFilter filter = new IntentFilter();
	
		// The receiver only gets broadcasts with the action "isExist".
		filter.addAction("isExist");
		this.registerReceiver(mReceiver, filter);
		
	}
	
	private void initControl()
	{
		// mb
		MBottomBar mb = (MBottomBar) findViewById(R.id.mb);
		if (mb != null)
		{
			mb.setParent(MBottomBar.HOMEPAGE, true);
		}
		img_t=(ImageView)findViewById(R.id.img_t);
		txt_city=(TextView)findViewById(R.id.txt_city);
		txt_tem=(TextView)findViewById(R.id.txt_tem);
		rel_weather=(RelativeLayout)findViewById(R.id.rel_weather);
		listview=(ListView)findViewById(R.id.expandList);
		btn_search=(Button)findViewById(R.id.btn_search);
		adview = findViewById(R.id.inc_ad1);
		btn_search.setOnClickListener(this);
		rel_weather.setOnClickListener(this);
	}
	private void initData()
	{
		setWeather();

		adManager.setImageManager(imageManager);
		// Draws the banner from data that is already stored; MSGWHAT_AD draws it again once the
		// thread's initAd finishes.
		adManager.getAd(1, adview);
		
		adapter = new CateAdapter(Home.this);
		adapter.setList(boboList);
		adapter.setImageManager(imageManager);
		listview.setAdapter(adapter);
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3)
			{
					Intent intent=new Intent();
					intent.setClass(Home.this,BusinessList.class);
					// The tapped row index is sent as "position"; listType 1 tells BusinessList
					// which kind of list to show.
					intent.putExtra("position",arg2);
					intent.putExtra("listType", 1);
					startActivity(intent);
			}
		});
	}

	/**天气设置
	 */
	public void setWeather() {
		// Read again from the engine on each call, because the thread may have replaced the
		// weather object since onCreate.
		weather = homeengine.weather;
		
		if (weather!=null && weather.dayArray[0]!=null) {
			int nowTime = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			// Daytime is when time is between 7 and 17, so hours 6 to 16. At 16:30 time is 17 and
			// the day icon is used; at 17:30 time is 18 and the night icon is used.
			int time=nowTime+1;
			
			Log.i("time", time+"");
			String s = null;
			int n;
			if(time<18&& time>6){
				n=weather.dayArray[0].dIcon;
				s=weather.dayArray[0].dTianqi;
			}else{
				n=weather.dayArray[0].nIcon;
				s=weather.dayArray[0].nTianqi;
			}
	
			// n is used directly as an index into SResources.img_t.
			img_t.setImageResource(SResources.img_t[n]);
			
			String hi="";String low="";
			// The values are compared only when neither contains "--". If the high is not greater
			// than the low (for example hi "3", low "8"), they are swapped so the text reads
			// "3°/8°".
			if(weather.dayArray[0].hi.indexOf("--")==-1&&weather.dayArray[0].low.indexOf("--")==-1){
				if(UiUtils.str2int(weather.dayArray[0].hi)>UiUtils.str2int(weather.dayArray[0].low)){
					hi=weather.dayArray[0].hi+"°";
					low=weather.dayArray[0].low+"°";
				}else{
					hi=weather.dayArray[0].low+"°";
					low=weather.dayArray[0].hi+"°";
				}
			}else{
				hi=weather.dayArray[0].hi+"°";
				low=weather.dayArray[0].low+"°";
			}
		
			String cString = weather.iLoc.city;
			txt_city.setText(cString);
			txt_tem.setText(low+"/"+hi);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		Bundle bundle=intent.getExtras();
		// The "quit" flag lets another screen close this one. It stops the same two services that
		// the logout dialog stops.
		if(bundle!=null){
			boolean isQuit=bundle.getBoolean("quit",false);
			if(isQuit){//退出
				this.stopService(new Intent(Home.this, DownloadService.class));
				this.stopService(new Intent(Home.this, FYADDownLoadService.class));
				this.finish();
			}
		}
	}
	/**退出确认
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			logout();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	private void logout(){
		AlertDialog dialog=new AlertDialog.Builder(Home.this).setTitle(R.string.app_name).setMessage("确定要退出本程序？")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The flag is set before the services are stopped, so that RemoteResRefresh can
				// see that it should stop.
				RemoteResRefresh.isStop = true;
				Home.this.stopService(new Intent(Home.this, DownloadService.class));
				Home.this.stopService(new Intent(Home.this, FYADDownLoadService.class));
				Home.this.finish();
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				}
			}).create();
		dialog.show();
	}
	@Override
	protected void onPause() {
		super.onPause();
		
		// Bitmaps are freed whenever the screen leaves the foreground, not only on destroy.
		imageManager.clearBitmap();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();	
		if(mAdApi!=null)
		{
			mAdApi.onDestroy();
			}
		this.unBindService();
		imageManager.clearBitmap();
		// Must use the same HOME key as initEngine. The process is killed on the next line, so
		// nothing after this cleanup runs.
		homeengine.removeObserver(HomeEngine.HOME);
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

	/**
	 * Each load runs in this order off the main thread; results come back only through handler
	 * messages.
	 */
	private class initBusinessThread extends Thread
	{
		public void run()
		{
			homeengine.initWeather();
			homeengine.initBusiness();
			homeengine.submitLogRec();
			homeengine.initAd(true);
		}
	}
	

	/**
	 * Expects "version;link[;...force=N]". For "3.0;L;force=1", version is "3.0", the rest
	 * "L;force=1" gives link "L", the rest "force=1" gives force "1". With "3.0;L" force becomes
	 * "2". isAuto hides the "already latest" toast.
	 */
	private void handleUpdata(String updateInfo,boolean isAuto)
	{
		if (updateInfo != null && updateInfo.length() >= 1)
		{
			String headstr=updateInfo;
			String version=headstr.substring(0,headstr.indexOf(";"));
			headstr=headstr.substring(headstr.indexOf(";")+";".length());
			if(headstr.indexOf(";")>=0)
				m_updateLink=headstr.substring(0,headstr.indexOf(";"));
			else
				m_updateLink=headstr;
			if(headstr.indexOf(";")>=0)
			headstr=headstr.substring(headstr.indexOf(";")+";".length());
			else headstr="";
			if(headstr.indexOf("force=")>=0)
				force=headstr.substring(headstr.indexOf("force=")+"force=".length(), headstr.length());
			else force="2";
			// Nothing is shown when the link is empty or blank, whatever the force value.
			if (force != null&&m_updateLink!=null&&m_updateLink.trim().length()>0)
			{
				if (force.equals("0"))//无须更新	
				{
					if(!isAuto)
						Toast.makeText(Home.this, "无需更新，当前已是最新版本！",Toast.LENGTH_SHORT).show();
				} 
				else
				{
					String msg="";
					String butonstr="";
					if(force.equals("1")){
						msg="当前最新版本为V"+version+",您的版本已经不再被支持，下载新版本？";
						butonstr="退出";
					}else if(force.equals("2")){
						msg="当前最新版本为V"+version+",是否下载最新版本？";
						butonstr="取消";
					}
					else return;
					AlertDialog m_dialog = new AlertDialog.Builder(Home.this).setTitle("查找新版本").setMessage(msg).create();
					m_dialog.setButton("确定", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							if (m_updateLink != null && m_updateLink.length() > 0)
							{
								mReceiver.setUrl(m_updateLink);
								Intent service = new Intent();
								service.putExtra("url", m_updateLink);
								service.putExtra("isHome", true);
								service.setClass(Home.this,DownloadService.class);
								startService(service);
								dialog.dismiss();
							}
							else
							{
								Toast.makeText(Home.this, "更新失败，请稍后再试！",Toast.LENGTH_SHORT).show();
							}
						}
					});
					m_dialog.setButton2(butonstr, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// With force "1" the second button reads "exit": it stops
							// DownloadService and closes the screen, so the old version cannot be
							// used.
							if(force.equals("1")){
								Home.this.stopService(new Intent(Home.this, DownloadService.class));
								Home.this.finish();
							}else{
								dialog.dismiss();
							}
						}
					});
					m_dialog.show();
				}
				
			}
		}

	}
}
