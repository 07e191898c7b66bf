/*
 * Lets the user search businesses by typing a keyword, picking a suggestion or tapping a past
 * search, and keeps that history in DBHistorySearch. Suggestions come from the keyword and pinyin
 * lists held by the shared HomeEngine and reach the AutoCompleteTextView through SearchAdapter.
 * Each of the three entry paths calls searchBusiness on the engine, opens the Search page with the
 * keyword as an extra, and then writes a timestamp in seconds to the history store. The activity
 * finishes itself when it is paused, stopped or destroyed, so the result page never returns to it.
 */
package bobo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import bobo.adapter.SearchAdapter;
import bobo.adapter.SearchHistoryAdapter;
import bobo.db.DBHistorySearch;
import bobo.entity.SearchHistory;
import bobo.functionEngine.HomeEngine;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BusinessSearch extends Activity implements View.OnClickListener {
	
	private AutoCompleteTextView edit_search;
	private Button btn_popup_search;
	
	private DBHistorySearch dbHistory;
	private List<SearchHistory> searchList; //历史记录列表
	private ListView listview_history; //历史记录列表
	private SearchHistoryAdapter searchAdapter; //历史记录适配器
	private List<String> keyList; //关键词列表
	private List<String> keyPinyinList; //关键字拼音列表
	private SearchAdapter arrayAdapter; //关键词适配器
	
	private HomeEngine homeengine; //数据类
	
	private TextView txt_prompt;
	
    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);
        
		setContentView(R.layout.popupwin_search);
        
        keyList=new ArrayList<String>();
        keyPinyinList=new ArrayList<String>();
        searchList=new ArrayList<SearchHistory>();
        searchAdapter=new SearchHistoryAdapter(this);
        dbHistory=new DBHistorySearch(this);
        
        homeengine=((BoboApplication)this.getApplication()).getHomeEngine();
        if(homeengine!=null){
        	// getKeyList is called before initData, which copies the engine's keyList and
        	// keyPinyinList into this screen's own lists.
        	homeengine.getKeyList();
        }

        // History is read once here. Later additions do not show up in this list, while a deletion
        // reloads it from the database.
        searchList.addAll(dbHistory.getHistoryList());
        
        initControl();
        initData();
    }

	@Override
	public void onClick(View v) {
		//触发搜索
		if(v==btn_popup_search){
			String keyword=edit_search.getText().toString();
			// An empty box only shows a prompt; nothing is searched and no history is written.
			if(keyword==null || keyword.length()<1){
				Toast.makeText(this, "请输入关键词", Toast.LENGTH_SHORT).show();
			}
			else{
				homeengine.searchBusiness(keyword);
				
				Intent intent=new Intent();
				intent.putExtra("keyword", keyword);
				//进入搜索结果页
				intent.setClass(this, Search.class);
				this.startActivity(intent);
				
				//机器当前时间（秒）
				Calendar date = Calendar.getInstance();
				// Milliseconds divided by 1000 give whole seconds, e.g. 12,345 ms becomes 12.
				long unixCurTime=date.getTimeInMillis()/1000;
				// A typed search is stored as a new history entry with the current time. Tapping
				// an existing entry updates that entry's time instead.
				SearchHistory search=new SearchHistory();
				search.key=keyword;
				search.time=unixCurTime;
				//回写
				dbHistory.addToHistory(search);
			}
		}
	}
	
	/**
	 * 控件初始化
	 */
	private void initControl() {
		btn_popup_search=(Button)findViewById(R.id.btn_popup_search);
		edit_search=(AutoCompleteTextView)findViewById(R.id.edit_search);
		listview_history=(ListView)findViewById(R.id.listview_history);
		txt_prompt=(TextView)findViewById(R.id.txt_prompt);
		
		btn_popup_search.setOnClickListener(this);
	}
	
	
	/**
	 * 数据加载
	 */
	private void initData() {
		//获取关键字列表
		keyList.addAll(homeengine.keyList);
		//获取关键字拼音列表
		keyPinyinList.addAll(homeengine.keyPinyinList);
		
        arrayAdapter=new SearchAdapter(this, android.R.layout.simple_dropdown_item_1line, keyList, keyPinyinList);
        edit_search.setAdapter(arrayAdapter);
        // A threshold of 1 shows suggestions from the first typed character.
        edit_search.setThreshold(1);
        
        edit_search.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 is a position in the filtered suggestion list, so the keyword is read from
				// the adapter rather than from keyList.
				String keyword=(String) arrayAdapter.getItem(arg2);
				homeengine.searchBusiness(keyword);
				
				Intent intent=new Intent();
				intent.putExtra("keyword", keyword);
				//进入搜索结果页
				intent.setClass(BusinessSearch.this, Search.class);
				BusinessSearch.this.startActivity(intent);
				
				//机器当前时间（秒）
				Calendar date = Calendar.getInstance();
				long unixCurTime=date.getTimeInMillis()/1000;
				SearchHistory search=new SearchHistory();
				search.key=keyword;
				search.time=unixCurTime;
				//回写
				dbHistory.addToHistory(search);
			}
		});
        
        /**
         * 历史记录适配器
         */
        searchAdapter.setSearchList(searchList);
        listview_history.setAdapter(searchAdapter);
        listview_history.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Positions map directly onto searchList, the list given to the history adapter.
				final SearchHistory search=searchList.get(arg2);
				String keyword=search.key;
				
				homeengine.searchBusiness(keyword);
				
				Intent intent=new Intent();
				intent.putExtra("keyword", keyword);
				//进入搜索结果页
				intent.setClass(BusinessSearch.this, Search.class);
				BusinessSearch.this.startActivity(intent);
				
				//机器当前时间（秒）
				Calendar date = Calendar.getInstance();
				// The existing record keeps its key and only gets a new time, so repeating a past
				// search adds no second entry.
				long unixCurTime=date.getTimeInMillis()/1000;
				
				//更新该条历史记录的时间
				search.time=unixCurTime;
				//修改
				dbHistory.updateToHistory(search);
			}
		});
        
        listview_history.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				final SearchHistory search=searchList.get(arg2);
				AlertDialog dialog=new AlertDialog.Builder(BusinessSearch.this)
				.setTitle("提示")
				.setMessage("确定删除该条记录吗?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//删除记录
						dbHistory.deleteToHistory(search);
						
						//重新获取历史列表
						searchList.clear();
						// After a delete, the whole list is reloaded from the database before the
						// adapter is told to redraw.
						searchList.addAll(dbHistory.getHistoryList());
						
						searchAdapter.notifyDataSetChanged();
					}
				}).setNegativeButton("取消", null).create();
				dialog.show();
				
				// Returning true consumes the long press, so the normal item click, which would
				// run a search, does not also fire.
				return true;
			}
		});
	}
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		finish();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Finishing on pause means that opening Search or leaving the app closes this screen;
		// going back lands on whatever was below it.
		finish();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		finish();
	}
}
