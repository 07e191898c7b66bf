/*
 * Shows the "more" menu screen: six icon rows for download, feedback, share, help, about and exit,
 * a back button and an ad slot. onCreate builds the managers, wires each row to onClick through
 * initItem, and asks AdManager to fill the ad view. onClick opens the matching screen, sends a
 * share text, or asks to exit. Confirming exit restarts Home with CLEAR_TOP and a "quit" extra.
 * Bitmaps held by ImageManager are cleared on pause and destroy.
 */
package bobo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import bobo.control.MBottomBar;
import bobo.engine.AdManager;
import bobo.engine.ImageManager;
import bobo.tools.UiUtils;

public class More extends Activity implements View.OnClickListener {
	private AdManager adManager;
	private View adview;
    private ImageManager imageManager;
	private Button btn_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);
		adManager = new AdManager(this);
		// Given to AdManager in initData, so it must exist before initData runs.
		imageManager=new ImageManager(this);
		initControl();
		initData();
         
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.inc_more_feedback) {
			Intent intent = new Intent();
			intent.setClass(this, FeedBack.class);
			startActivity(intent);
		} else if (v.getId() == R.id.inc_more_share) {
			final String msg = "我推荐你下载《波波》旅行电话导航手机软件，终于不用记那么多电话了！点击http://m.travelguide.example/app/免费安装！";
			UiUtils.sendMessage(this, "", msg);
		} else if (v.getId() == R.id.inc_more_about) {
			Intent intent = new Intent();
			intent.setClass(this, About.class);
			startActivity(intent);
		} else if (v == btn_back) {
			finish();
		} else if (v.getId() == R.id.inc_more_exit) {
			logout();
		} else if (v.getId() == R.id.inc_more_download) {
			Intent intent = new Intent();
			intent.setClass(this, Download.class);
			startActivity(intent);
		} else if (v.getId() == R.id.inc_more_help) {
			Intent intent = new Intent();
			intent.setClass(this, NewUserGuideAct.class);
			startActivity(intent);
		}
	}

	/**
	 * Confirming brings the existing Home to the top and clears the screens above it; Home reads
	 * the "quit" extra.
	 */
	private void logout() {
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(
				R.string.app_name).setMessage("确定要退出退出本程序？").setPositiveButton(
				"确定", new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						Intent intent = new Intent();
						intent.setClass(More.this, Home.class);
						Bundle extras=new Bundle();
						extras.putBoolean("quit", true);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtras(extras);
						startActivity(intent);
					}
				}).setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		dialog.show();
	}

	/**
	 * The bottom bar is optional in the layout; if present it is marked with the MORE tab.
	 */
	private void initControl() {
		MBottomBar mb = (MBottomBar) findViewById(R.id.mb);
		if (mb != null)
			mb.setParent(MBottomBar.MORE, true);
		btn_back = (Button) findViewById(R.id.btn_back);
		adview = findViewById(R.id.inc_ad4);

		initItem(R.id.inc_more_download, "下载中心", R.drawable.more_download);
		initItem(R.id.inc_more_feedback, "意见反馈", R.drawable.more_feedback);
		initItem(R.id.inc_more_share, "分享", R.drawable.more_share);
		initItem(R.id.inc_more_help, "帮助", R.drawable.more_help);
		initItem(R.id.inc_more_about, "关于", R.drawable.more_about);
		initItem(R.id.inc_more_exit, "退出软件", R.drawable.more_exit);
		btn_back.setOnClickListener(this);

	}

	/**
	 * Each row is an included layout holding txt_name and img_center_icon; the row view itself
	 * receives the click.
	 */
	private void initItem(int id, String title, int imgSrc) {
		View itemView = findViewById(id);
		TextView txt_name = (TextView) itemView.findViewById(R.id.txt_name);
		ImageView img_center_icon = (ImageView) itemView
				.findViewById(R.id.img_center_icon);
		img_center_icon.setVisibility(View.VISIBLE);
		img_center_icon.setImageResource(imgSrc);
		txt_name.setText(title);
		itemView.setOnClickListener(this);
	}

	public void initData() {
          adManager.setImageManager(imageManager);
		// Fills the ad view with ads for slot 16.
		adManager.getAd(16,adview);
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Frees ad bitmaps when the screen leaves the foreground; they are not reloaded on resume.
		imageManager.clearBitmap();
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		imageManager.clearBitmap();
	}
}
