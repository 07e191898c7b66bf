/*
 * Shows one business's name, first phone number, description and preview image in a dialog, and
 * lets the user call that number or open the business link. setBusi must be called before the
 * dialog is first shown, because onCreate fills the views from it. setHomeEngine must be called
 * before the confirm button is pressed, because that path submits a call log through it. onCreate
 * sizes the window, binds the controls and listeners, then fills the data.
 */
package bobo.control;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import bobo.activity.R;
import bobo.engine.RemoteResRefresh;
import bobo.entity.Business;
import bobo.entity.Logs;
import bobo.functionEngine.HomeEngine;
import bobo.tools.UiUtils;

import java.io.IOException;
import java.util.Calendar;

public class MyDialog extends Dialog implements android.view.View.OnClickListener {

	private ImageView img_icon;
	private TextView txt_name;
	private TextView txt_phone;
	private TextView txt_intro;
	private Button btn_cancel;
	private Button btn_sure;
	private Context mContext;
	
	private Business busi;
	private  HomeEngine homeEngine;
	/**
	 * 构造函数
	 * 
	 * @param context
	 */
	public MyDialog(Context context) {
		super(context);
		this.mContext = context;
	}

	/**
	 * 构造函数
	 * 
	 * @param context
	 * @param theme
	 */
	public MyDialog(Context context, int theme) {
		super(context, theme);
		this.mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, because requesting a window feature after content
		// is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mydialog);  
		setDialogWH();
		initControl();
		initData();
	}
	
	public void setBusi(Business busi) {
		this.busi = busi;
	}

	public void setHomeEngine(HomeEngine homeEngine) {
		this.homeEngine = homeEngine;
	}
	/**
	 * 设置窗口宽高
	 */
	public void setDialogWH()
	{
		int width =  UiUtils.getScreenWidth(mContext);
		WindowManager.LayoutParams p = getWindow().getAttributes();
		// Two listed widths get fixed sizes: 240 gives 190, and 360 or the other listed value
		// gives 270. Any other width gets 80 percent, so 720 gives 576.
		if(width == 240)
		{
			p.width =190;
		}
		else if(width==153600 || width == 360)
		{
			p.width =270;
		}
		else
		{
			p.width =(int)(width*0.8);
		}
		getWindow().setAttributes(p);     //设置生效
	}

	@Override
	public void onClick(View v) {
		if (v == btn_cancel) {
			this.cancel();
		}
		//确定按钮,拨打电话
		else if(v == btn_sure)
		{
			// Dials the first entry of the phone list, the same number initData shows in
			// txt_phone.
			String phone = busi.phonelist.get(0).p_number;
			Logs log = new Logs();
			// Records the call as a type 4 log entry through the engine before dialing.
			log.type = 4;
        	log.number = phone;
        	homeEngine.submitdLog(log);
        	Calendar date = Calendar.getInstance();
        	// Integer division turns milliseconds into whole seconds, so 1500000000999 becomes
        	// 1500000000.
        	long unixCurTime = date.getTimeInMillis()/1000;//获取当前时间
        	busi.time = unixCurTime;
        	Uri telUri = Uri.parse("tel:" + phone);
    	    // ACTION_CALL dials the number directly rather than opening the dialer.
    	    Intent intent = new Intent(Intent.ACTION_CALL, telUri);
    	    mContext.startActivity(intent);
    	    this.dismiss();
		}
		else if(v == img_icon)
		{
			// The dialog closes on an icon tap even when there is no link to open.
			if(busi.b_url!=null&&busi.b_url.length()>0)
			{
				String url=busi.b_url;
			    url=UiUtils.buildRedirectUrl(url);
			    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            	mContext.startActivity(myIntent);
			}
			this.dismiss();
		}
	}

	/**
	 * 初始化控件
	 */
	private void initControl()
	{
		img_icon = (ImageView)findViewById(R.id.img_icon);
		txt_name = (TextView)findViewById(R.id.txt_name);
		txt_phone = (TextView)findViewById(R.id.txt_phone);
		txt_intro = (TextView)findViewById(R.id.txt_intro);
		btn_cancel = (Button)findViewById(R.id.btn_cancel);
		btn_sure = (Button)findViewById(R.id.btn_sure);
		UiUtils.adjustImageView(mContext, img_icon, 3, 0);
		img_icon.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
		btn_sure.setOnClickListener(this);
	}

	private void initData() {
		txt_name.setText(busi.b_name);
		txt_phone.setText(busi.phonelist.get(0).p_number);
		if(busi.b_des != null && busi.b_des.length() > 0)
		{
			txt_intro.setText(busi.b_des);
		}
		else
		{
			txt_intro.setVisibility(View.GONE);
		}
		// The default icon is set first, so it stays when no local preview exists or reading the
		// preview throws an IOException.
		img_icon.setImageResource(R.drawable.icon_default);
		//如果本地已有商家相关预览小图，则显示
		if(busi.b_pic != null && RemoteResRefresh.exists(busi.b_pic.picUrl))
		{
			try {
				img_icon.setImageBitmap(RemoteResRefresh.getpic(busi.b_pic.picUrl));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
