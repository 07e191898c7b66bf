/*
 * Builds a five-item horizontal navigation bar and starts the matching activity when an item is
 * tapped. The constructors inflate the bar and store each item in a map keyed by its view id. The
 * host then calls setParent to record which screen owns the bar. That call highlights the owner's
 * item and changes how onClick treats the home and more items. Until setParent runs, the parent id
 * is 0, which matches no constant, so nothing is highlighted and every item launches its target.
 */
package bobo.control;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bobo.activity.CommonPhone;
import bobo.activity.History;
import bobo.activity.Home;
import bobo.activity.LocalService;
import bobo.activity.More;
import bobo.activity.R;

import java.util.HashMap;
import java.util.Map;

public class MBottomBar extends LinearLayout implements View.OnClickListener{
	private Context m_context;
	private Map<Integer,View> mViewMap;
	private int m_parentId;
	/**
	 * Only the more item reads this: when it is true and the parent is MORE, tapping more does
	 * nothing.
	 */
	private boolean mIsParent = false;
	public static final int HOMEPAGE = 1;
	public static final int HISTORY = 2;
	public static final int SERVICE = 3;
	public static final int COMMON = 4;
	public static final int MORE = 5;
	public MBottomBar(Context context) {
		super(context);
		m_context = context;
		this.setStaticTransformationsEnabled(true);
		init();
	}

	public MBottomBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_context = context;
		this.setStaticTransformationsEnabled(true);
		init();
	}
	
	private void init(){
		this.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		LayoutInflater inflater;
		inflater = LayoutInflater.from(m_context);
		
		// Inflated without a parent, so the layout parameters on the XML root are dropped; lp
		// supplies full width and content height instead.
		View bottombarView = inflater.inflate(R.layout.buttombar,null);
		this.addView(bottombarView,lp);
		
		mViewMap = new HashMap<Integer, View>();
		
		// These calls must follow addView, because findViewById searches this bar's own children
		// for each included item.
		initItem(R.id.inc_menu_home,"电话导航",R.drawable.img_menu_home);
		initItem(R.id.inc_menu_service,"本地服务",R.drawable.img_menu_service);
		initItem(R.id.inc_menu_common,"常用电话",R.drawable.img_menu_common);
		initItem(R.id.inc_menu_history,"拨打历史",R.drawable.img_menu_history);
		initItem(R.id.inc_menu_more,"更多",R.drawable.img_menu_more);
		
	}

	private void initItem(int id,String text,int imgSrc) {
		// Each included item must contain a txt_title text view and an img_icon image view. The
		// selector background stays until setParent swaps in the focus background.
		View itemView = findViewById(id);  
		TextView txt_name = (TextView)itemView.findViewById(R.id.txt_title);
		ImageView img_icon = (ImageView)itemView.findViewById(R.id.img_icon);
		
		img_icon.setImageResource(imgSrc);
		txt_name.setText(text);
		itemView.setBackgroundResource(R.drawable.menu_bg_selector);
		itemView.setOnClickListener(this);
		mViewMap.put(id, itemView);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.inc_menu_home)
		{
			// Skipped when the bar already belongs to Home, so tapping home there does nothing.
			if(m_parentId != HOMEPAGE)
			{
				Intent intent=new Intent();
	             intent.setClass(m_context,Home.class); 
	             intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	             m_context.startActivity(intent);
			}
		}
		else if(v.getId() == R.id.inc_menu_service)
		{
			 // Service, common and history always launch. FLAG_ACTIVITY_CLEAR_TOP brings an
			 // existing instance forward and closes the activities above it instead of stacking a
			 // duplicate.
			 Intent intent=new Intent();
	         intent.setClass(m_context,LocalService.class); 
	         intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	         m_context.startActivity(intent);
		}
		else if(v.getId() == R.id.inc_menu_common)
		{
             Intent intent=new Intent();
             intent.setClass(m_context,CommonPhone.class); 
             intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
             m_context.startActivity(intent);
		}
		else if(v.getId() == R.id.inc_menu_history)
		{
			Intent intent=new Intent();
	        intent.setClass(m_context,History.class); 
	        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        m_context.startActivity(intent);
		}
		else if(v.getId() == R.id.inc_menu_more)
		{
			if(m_parentId == MORE && mIsParent)
			{
				return;
			}
			// Returns to Home first, clearing the activities above it, then pushes More with no
			// flags. From History the stack ends as Home then More; from Home only More is
			// started.
			if(m_parentId != HOMEPAGE)
			{
				Intent	intent=new Intent();
	            intent.setClass(m_context,Home.class); 
	            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            m_context.startActivity(intent);
			}
	        Intent myIntent = new Intent();
            myIntent.setClass(m_context, More.class);
            m_context.startActivity(myIntent);
		}
	}
	
	public void setParent(int parentId,boolean isParent)
	{
		m_parentId = parentId;
		mIsParent = isParent;
		// Values outside the five constants leave every item on its default background.
		if(m_parentId == HOMEPAGE)
		{
			mViewMap.get(R.id.inc_menu_home).setBackgroundResource(R.drawable.menu_bg_focuse);
		}
		else if(m_parentId == SERVICE)
		{
			mViewMap.get(R.id.inc_menu_service).setBackgroundResource(R.drawable.menu_bg_focuse);
		}
		else if(m_parentId == COMMON)
		{
			mViewMap.get(R.id.inc_menu_common).setBackgroundResource(R.drawable.menu_bg_focuse);
		}
		else if(m_parentId == HISTORY)
		{
			mViewMap.get(R.id.inc_menu_history).setBackgroundResource(R.drawable.menu_bg_focuse);
		}
		else if(m_parentId == MORE)
		{
			mViewMap.get(R.id.inc_menu_more).setBackgroundResource(R.drawable.menu_bg_focuse);
		}
	}

}
