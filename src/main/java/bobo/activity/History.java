/*
 * Lists the businesses saved in the call-history database and lets the user open one, delete one,
 * or clear them all. The list is reloaded from DBHistoryPhone on every onResume and rebuilt into a
 * new adapter by initData, which also loads an ad into the included ad view. When the list is
 * empty, a prompt text replaces the ListView. Image bitmaps held by ImageManager are released when
 * the screen pauses or is destroyed.
 */
package bobo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import bobo.adapter.HistoryAdapter;
import bobo.control.MBottomBar;
import bobo.db.DBHistoryPhone;
import bobo.engine.AdManager;
import bobo.engine.ImageManager;
import bobo.entity.Business;

import java.util.ArrayList;
import java.util.List;

public class History extends Activity implements View.OnClickListener{
	private Button btn_back,btn_clear;
	private ListView listview_history;
	private DBHistoryPhone dbHis;
	private HistoryAdapter adapter;
	private List<Business> businessList;
	private TextView txt_prompt;
	
	private ImageView iv_ad;
	private View adview;
	private ImageManager imageManager;
	private AdManager adManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history);
		adManager = new AdManager(this);
		imageManager = new ImageManager(this);
		dbHis=new DBHistoryPhone(this);
		businessList=new ArrayList<Business>();
		initControl();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The same list object is refilled in place instead of replaced, because the click
		// listeners and adapter refer to businessList.
		if(businessList != null && businessList.size() > 0) {
			businessList.clear();
		}
		businessList.addAll(dbHis.getHistroyList());
		initData();
	}
	
	@Override
	public void onClick(View v) {
		if(v==btn_back){
			finish();
		}else if(v == btn_clear) {
			showClearDialog();
		}
	}
	
	/**
	 * 显示清空的dialog
	 */
	private void showClearDialog() {
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(
				R.string.app_name).setMessage("清空全部拨打历史记录？").setPositiveButton(
				"确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Clears the database first, then the in-memory list, so initData finds it
						// empty and shows the prompt.
						dbHis.deleteToAllHistory();
						if(businessList != null) {
							businessList.clear();
						}
						initData();
						dialog.dismiss();							
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		dialog.show();
	}

	private void initControl(){
		MBottomBar mb = (MBottomBar) findViewById(R.id.mb);
		if(mb != null) {
			mb.setParent(MBottomBar.HISTORY, true);
		}
		
		btn_back=(Button)findViewById(R.id.btn_back);
		listview_history=(ListView)findViewById(R.id.listview_history);
		txt_prompt=(TextView)findViewById(R.id.txt_prompt);
		btn_clear=(Button)findViewById(R.id.btn_clear);
		adview=findViewById(R.id.inc_ad3);
		
		btn_back.setOnClickListener(this);
		btn_clear.setOnClickListener(this);
	}
	
	private void initData(){
		adManager.setImageManager(imageManager);
		// Requests ad slot 9 into the included ad view; this runs each time initData is called,
		// including after clear-all.
		adManager.getAd(9, adview);
		
		adapter=new HistoryAdapter(this);
		// The adapter is attached only when there are rows; with none, the ListView is hidden and
		// the prompt shown.
		if(businessList!=null&&businessList.size()>0){
			adapter.setmList(businessList);
			adapter.notifyDataSetChanged();
			listview_history.setAdapter(adapter);
			txt_prompt.setVisibility(View.GONE);
			listview_history.setVisibility(View.VISIBLE);
		}else{
			listview_history.setVisibility(View.GONE);
			txt_prompt.setVisibility(View.VISIBLE);
		}
		
		//设置listview item点击事件  
		listview_history.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
            @Override  
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,  
                    long arg3) {
            	Business business=businessList.get(arg2);
				// The chosen business is passed through the static BusinessInfo.business field
				// rather than intent extras, so it must be set before startActivity.
				BusinessInfo.business=business;
				Intent intent = new Intent();
				intent.setClass(History.this, BusinessInfo.class);
				startActivity(intent);
            }  
  
        });  
		
		//设置listview item长按事件  
        listview_history.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {  
            @Override  
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,  
                    long arg3) { 
            	// The row is captured as final so the confirm button deletes the business that was
            	// pressed, even if the list changes while the dialog is open.
            	final Business busi=businessList.get(arg2);
            	new AlertDialog.Builder(History.this)  
                .setTitle("提示")  
                .setMessage("确定删除该条记录吗?")  
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {  
                     @Override  
                     public void onClick(DialogInterface dialog, int which) {  
                    	 dbHis.deleteToHistory(busi);
                    	 // After the delete, the list is reloaded from the database into the
                    	 // adapter's own list, so notifyDataSetChanged is enough to show the
                    	 // change.
                    	 businessList.clear();
                    	 businessList.addAll(dbHis.getHistroyList());
                    	 adapter.notifyDataSetChanged();
                    	 if(businessList==null||businessList.size()<1){
         					txt_prompt.setVisibility(View.VISIBLE);
         					listview_history.setVisibility(View.GONE);
         				}
                     }  
                })  
                .setNegativeButton("取消", null)  
                .create()  
                .show();  
                return true;  
            }  
        }); 
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Releases the images loaded through imageManager when the screen leaves the foreground;
		// onResume loads the ad again through initData.
		imageManager.clearBitmap();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		imageManager.clearBitmap();
	}
}
