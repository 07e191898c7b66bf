/*
 * Shows a keyword search screen over businesses held by the shared HomeEngine, with an ad banner,
 * autocomplete suggestions and a result list. onCreate builds the working lists, takes the
 * HomeEngine from the application, then wires views in initControl and fills them in initData. A
 * search runs through homeengine.searchBusiness, after which searchResult copies
 * homeengine.searchList into the local list the result adapter draws from, and the term is saved
 * with a seconds timestamp to DBHistorySearch. When no results exist, the screen offers to open
 * the same term as a Baidu mobile web search.
 */
package bobo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import bobo.adapter.SearchAdapter;
import bobo.adapter.SearchResultAdapter;
import bobo.db.DBHistorySearch;
import bobo.engine.AdManager;
import bobo.engine.ImageManager;
import bobo.entity.Business;
import bobo.entity.SearchHistory;
import bobo.functionEngine.HomeEngine;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Search extends Activity implements View.OnClickListener{
    private Button btn_back;
    private ListView listview;
    private TextView txt_nosearch;
    private AutoCompleteTextView edit_search;
    private LinearLayout lin_tobaidu;
    /**
     * Search term from the "keyword" intent extra; initData only uses it to prefill the input box,
     * and searches read the box text instead.
     */
    private String keyword;
    
    private ImageManager imageManager;
    private AdManager adManager;
    private View adview;
    
    private SearchResultAdapter adapter;
    /**
     * The list handed to SearchResultAdapter; searchResult refills it in place, and the row click
     * handler indexes it by the clicked position.
     */
    private List<Business> searchList;
    
    private SearchAdapter arrayAdapter;
    /**
     * Filled from homeengine.keyList and homeengine.keyPinyinList in initData and passed together
     * to SearchAdapter for the autocomplete dropdown.
     */
    private List<String> keyList;
    private List<String> keyPinyinList;
    
    private Button btn_search;
    
    private DBHistorySearch dbHistory;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);
        
        keyList = new ArrayList<String>();
        keyPinyinList = new ArrayList<String>();
        searchList = new ArrayList<Business>();
        adManager = new AdManager(Search.this);
        imageManager = new ImageManager(Search.this);
        dbHistory = new DBHistorySearch(Search.this);
        
        Intent intent = getIntent();
        if (intent != null) {
            keyword = intent.getStringExtra("keyword");
        }
        
        // Must run before initData, which reads keyList, keyPinyinList and searchList from
        // homeengine; a null engine would fail there.
        homeengine = ((BoboApplication)getApplication()).getHomeEngine();
        
        initControl();
        initData();
    }

    @Override
    public void onClick(View v) {
        if (v == btn_back) {
            this.finish();
        }
        else if (v == btn_search) {
            // Shadows the keyword field, so each click searches the current box text, not the
            // launch extra.
            String keyword = edit_search.getText().toString();
            // Empty input only shows a short toast and returns, so nothing is searched or saved to
            // history.
            if (keyword == null ||keyword.length() < 1) {
                Toast.makeText(Search.this, "请输入关键词", Toast.LENGTH_SHORT).show();
                return;
            }
            
            homeengine.searchBusiness(keyword);
            // searchResult reads homeengine.searchList right after searchBusiness returns, so the
            // results are taken from that field.
            searchResult();
            
            Calendar date = Calendar.getInstance();
            // Milliseconds divided by 1000 gives whole seconds, e.g. 1,700,000,000,123 ms is
            // stored as 1,700,000,000.
            long unixCurTime = date.getTimeInMillis()/1000;
            
            SearchHistory search = new SearchHistory();
            search.key = keyword;
            search.time = unixCurTime;
            dbHistory.addToHistory(search);  
        }
        else if (v == lin_tobaidu) {
            String tKeyword = edit_search.getText().toString();
            String url = "http://wap.baidu.com/s?from=973a&word=";
            try {
                // UTF-8 form encoding turns spaces into plus signs, e.g. "coffee shop" becomes
                // "coffee+shop"; if encoding fails the term is left off and the URL still opens.
                url += URLEncoder.encode(tKeyword, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            url += "&from=973a";
            
            // ACTION_VIEW with an http URI hands the page to whatever app handles web links on the
            // device.
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(myIntent);
        }
    }
    
    private void initControl() {
        btn_back = (Button) findViewById(R.id.btn_back);
        listview = (ListView) findViewById(R.id.listview);
        edit_search = (AutoCompleteTextView) findViewById(R.id.edit_search);
        btn_search = (Button) findViewById(R.id.btn_search);
        txt_nosearch = (TextView) findViewById(R.id.txt_nosearch);
        lin_tobaidu = (LinearLayout) findViewById(R.id.lin_tobaidu);
        adview = findViewById(R.id.inc_ad2);
        
        btn_back.setOnClickListener(this);
        btn_search.setOnClickListener(this);
        lin_tobaidu.setOnClickListener(this);
    }
    
    public HomeEngine homeengine;
    private void initData() {
        adManager.setImageManager(imageManager);
        adManager.getAd(2, adview);
        
        // Only a non-empty extra is copied into the box; otherwise it keeps its layout default.
        if (keyword != null && keyword.length() > 0) {
            edit_search.setText(keyword);
        }
        
        keyList.addAll(homeengine.keyList);
        keyPinyinList.addAll(homeengine.keyPinyinList);
        // Copies are made first so the adapter works on this activity's lists, not directly on the
        // engine's.
        arrayAdapter = new SearchAdapter<String>(Search.this,android.R.layout.simple_dropdown_item_1line,keyList, keyPinyinList);
        edit_search.setAdapter(arrayAdapter);
        // A threshold of 1 makes suggestions appear after the first typed character.
        edit_search.setThreshold(1);
        edit_search.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The suggestion is read from the adapter at the clicked position and searched and
                // saved the same way as the search button.
                String keyword = (String) arrayAdapter.getItem(position);
                homeengine.searchBusiness(keyword);
                searchResult();
                
                Calendar date = Calendar.getInstance();
                long unixCurTime = date.getTimeInMillis()/1000;
                
                SearchHistory search = new SearchHistory();
                search.key = keyword;
                search.time = unixCurTime;
                dbHistory.addToHistory(search);
            }
        });
            
        adapter = new SearchResultAdapter(Search.this);
        adapter.setList(searchList);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Business busi = searchList.get(position);
                // The chosen business reaches BusinessInfo through its static field, not through
                // intent extras, so the field must be set before startActivity.
                BusinessInfo.business = busi;
                
                Intent intent = new Intent();
                intent.setClass(Search.this, BusinessInfo.class);
                startActivity(intent);
            }
        });
        
        // Runs once on open, so results already in the engine show at once; if there are none, the
        // Baidu dialog appears as soon as the screen opens.
        searchResult();
    }
    
    private void searchResult() {
        // A null or empty engine list counts as no results.
        if (homeengine.searchList != null && homeengine.searchList.size() > 0) {
            listview.setVisibility(View.VISIBLE);
            txt_nosearch.setVisibility(View.GONE);
            
            // Clearing and refilling in place keeps the list object given to the adapter, then
            // notifyDataSetChanged redraws the rows.
            searchList.clear();
            searchList.addAll(homeengine.searchList);
            adapter.notifyDataSetChanged();
        }
        else {
            listview.setVisibility(View.GONE);
            txt_nosearch.setVisibility(View.VISIBLE);
            // Every empty result, including the one on first open, shows the dialog again.
            showBaiduDialog();
        }
    }
    
    private void showBaiduDialog() {
        AlertDialog dialog = new AlertDialog.Builder(Search.this)
                                   .setTitle(R.string.app_name)
                                   .setMessage("是否去百度搜索更多商家？")
                                   .setPositiveButton("确定", new DialogInterface.OnClickListener(){
                                       public void onClick(DialogInterface dialog, int which) {
                                           // Reads the box at the moment the button is pressed, so
                                           // text edited after the search is what gets sent.
                                           String tKeyword = edit_search.getText().toString();
                                           String url = "http://wap.baidu.com/s?from=973a&word=";
                                           try {
                                               url += URLEncoder.encode(tKeyword, "UTF-8");
                                           } catch (UnsupportedEncodingException e) {
                                               e.printStackTrace();
                                           }
                                           url += "&from=973a";
                                           
                                           Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                           startActivity(myIntent);
                                           dialog.dismiss();
                                       }
                                   })
                                   .setNegativeButton("取消", new DialogInterface.OnClickListener(){
                                       public void onClick(DialogInterface dialog, int which) {
                                           dialog.dismiss();
                                       }
                                   }).create();
        dialog.show();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Bitmaps loaded for the ad are released whenever the screen leaves the foreground, and
        // again on destroy.
        imageManager.clearBitmap();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        imageManager.clearBitmap();
    }
}
