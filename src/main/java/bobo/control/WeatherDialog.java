/*
 * Shows the current weather and a three-day forecast from the application's shared HomeEngine in a
 * dialog 90 percent of the screen width. onCreate sizes the window and binds the views. It then
 * fetches the engine through the owning Activity's application and fills the views. The context
 * passed in must therefore be an Activity whose application is a BoboApplication. Only the cancel
 * button has a listener, and it dismisses the dialog.
 */
package bobo.control;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import bobo.activity.BoboApplication;
import bobo.activity.R;
import bobo.functionEngine.HomeEngine;
import bobo.res.SResources;
import bobo.tools.UiUtils;
import bobo.weather.TWeather;

import java.util.Calendar;

public class WeatherDialog extends Dialog implements android.view.View.OnClickListener {
	private TextView txt_currentdate;
	private TextView txt_city;
	private ImageView img_t0;
	private TextView txt_cur_tmp;
	private TextView txt_time;
	private TextView txt_t;
	private TextView txt_wind;
	private ImageView[] img_t;
	private TextView[] txt_date;
	private TextView[] txt_tem;
	private Button btn_cancel;
	private Context mContext;
	private HomeEngine homeEngine;
	private TWeather weather;

	/**
	 * 构造函数
	 * 
	 * @param context
	 */
	public WeatherDialog(Context context) {
		super(context);
		this.mContext = context;
	}

	/**
	 * 构造函数
	 * 
	 * @param context
	 * @param theme
	 */
	public WeatherDialog(Context context, int theme) {
		super(context, theme);
		this.mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mydialog_weather);  
		setDialogWH();
		initControl();
		// Fetched after initControl but before initData, which reads the engine's weather field.
		homeEngine = ((BoboApplication)((Activity)mContext).getApplication()).getHomeEngine();
		weather = homeEngine.weather;
		initData();
	}
	
	/**
	 * 设置窗口宽高
	 */
	public void setDialogWH()
	{
		int width =  UiUtils.getScreenWidth(mContext);
		WindowManager.LayoutParams p = getWindow().getAttributes();
		
		// Every branch gives 90 percent of the screen width, so 480 gives 432.
		if(width == 240)
		{
			p.width =(int)(width*0.9);
		}
		else if(width==153600 || width == 360)
		{
			p.width =(int)(width*0.9);
		}
		else
		{
			p.width =(int)(width*0.9);
		}
		
		getWindow().setAttributes(p);     //设置生效
	}

	@Override
	public void onClick(View v) {
		if (v == btn_cancel) {
			this.dismiss();
		}
	}

	/**
	 * 初始化控件
	 */
	private void initControl()
	{
        txt_currentdate = (TextView)findViewById(R.id.txt_currentdate);
        txt_city = (TextView)findViewById(R.id.txt_city);
        img_t0 = (ImageView)findViewById(R.id.img_t0);
        txt_cur_tmp = (TextView)findViewById(R.id.txt_cur_tmp);
        txt_time = (TextView)findViewById(R.id.txt_time);
        txt_t = (TextView)findViewById(R.id.txt_t);
        txt_wind =  (TextView)findViewById(R.id.txt_wind);
        btn_cancel = (Button)findViewById(R.id.btn_cancel);
        //3天的tips
        int[] img_t_id = { R.id.img_t1,R.id.img_t2,R.id.img_t3};
		int[] date_id = { R.id.txt_date1,R.id.txt_date2,R.id.txt_date3};
		int[] tem_id = { R.id.txt_tem1,R.id.txt_tem2,R.id.txt_tem3};
		img_t = new ImageView[img_t_id.length];
		txt_date = new TextView[date_id.length];
		txt_tem = new TextView[tem_id.length];
		for (int i = 0; i < img_t_id.length; i++) {
			img_t[i] = (ImageView) findViewById(img_t_id[i]);
			txt_date[i] = (TextView) findViewById(date_id[i]);
			txt_tem[i] = (TextView) findViewById(tem_id[i]);
		}
        btn_cancel.setOnClickListener(this);
	}

	private void initData() {
		// Read again here, so the views show whatever weather the engine holds when the dialog is
		// created. When it is null, every view keeps its layout default.
		weather = homeEngine.weather;
		int icon;
		int nIcon;
		int dIcon;
		
		String currDate = UiUtils.getChineseDayString();
		if(weather != null)
		{
			txt_currentdate.setText(currDate);
			txt_city.setText(weather.iLoc.city);
			icon = weather.iCc.icon;
			// Weather icon codes are used directly as indexes into SResources.img_t.
			img_t0.setImageResource(SResources.img_t[icon]);
			txt_cur_tmp.setText(weather.iCc.tmp+"°C");
			// The lsup value is shown in parentheses next to the current temperature.
			txt_time.setText("("+weather.iCc.lsup+")");
			txt_t.setText(weather.iCc.tianqi);
			txt_wind.setText(weather.iCc.wind);
			// j is the current hour plus one, so hours 6 through 16 get the day icon. Hour 6 gives
			// j 7, which is inside the 6 to 18 range. From hour 17 (j 18) through hour 5, the
			// night icon is used.
			int j=Calendar.getInstance().get(Calendar.HOUR_OF_DAY)+1;
		if(weather.dayArray!=null&&weather.dayArray.length>0){
			
			// Reads the first three forecast entries and skips any null entry, leaving that day's
			// views unchanged.
			for (int i = 0; i < 3; i++) {
				if(weather.dayArray[i]!=null)
				{
					// A low of 12 and a high of 20 shows as 12°C ~ 20°C.
					String tem = weather.dayArray[i].low+"°C ~ "+weather.dayArray[i].hi+"°C";
					txt_date[i].setText(weather.dayArray[i].dt);
					txt_tem[i].setText(tem);
					if(j<18&&j>6){
						dIcon=weather.dayArray[i].dIcon;
						img_t[i].setImageResource(SResources.img_t[dIcon]);
					}else{
						nIcon=weather.dayArray[i].nIcon;
						img_t[i].setImageResource(SResources.img_t[nIcon]);
					}
				}
	    	}
			}
		
	    }
	}
}
