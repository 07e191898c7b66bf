/*
 * Shows a category's content as list rows. Each row is a map holding either a "business" entry
 * with up to two businesses under "busi1" and "busi2", or an "ad" entry. getView resets a recycled
 * or new row and then fills either the two business cells or the ad image. The row position is
 * stored as a view tag, and the click handlers use it to find the map again. A business click
 * passes the business through the static BusinessInfo.business field and starts that screen. An ad
 * click opens the ad's link. Both kinds of click can submit a Logs entry through homeEngine, so
 * category and homeEngine must be set before rows are shown or clicked.
 */
package bobo.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bobo.activity.BusinessInfo;
import bobo.activity.R;
import bobo.engine.ImageManager;
import bobo.entity.Ad;
import bobo.entity.BoboCategory;
import bobo.entity.Business;
import bobo.entity.Logs;
import bobo.functionEngine.HomeEngine;
import bobo.tools.UiUtils;

import java.util.HashMap;

public class BusinessAdapter extends BaseAdapter {
	private Context mcontext;	
	/**
	 * Source of every row; getCount, getView and the click handlers all read its content list of
	 * maps.
	 */
	private BoboCategory category;	
	/**
	 * Optional; while null, ad pictures keep the default drawable.
	 */
	private ImageManager imageManager;
	
	public BusinessAdapter(Context context) {
		mcontext = context;
	}
	/**
	 * Zero-based position of this adapter's group; logs record it one-based, so group 0 is logged
	 * as itemNum "1".
	 */
	private int groupPosition;
	public void setGroupPosition(int groupPosition) {
		this.groupPosition = groupPosition;
	}	
	public void setImageManager(ImageManager imageManager) {
		this.imageManager = imageManager;
	}	
	public void setCategory(BoboCategory category) {
		this.category = category;
	}
		/**
		 * Receives the click logs; business clicks skip it when type is 2, ad clicks always use
		 * it.
		 */
		private HomeEngine homeEngine;	
	public void setHomeEngine(HomeEngine homeEngine) {
		this.homeEngine = homeEngine;
	}
	/**
	 * Any value except 2 makes business clicks submit a log.
	 */
	private int type;
	public void setType(int type) {
		this.type = type;
	}
	
	@Override
	public int getCount() {
		// With no category or no content list, the list shows no rows.
		if(category != null && category.content != null && category.content.size() >= 0){
			return category.content.size();
		}else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		// Returns the row's raw map, not a Business or Ad.
		return category.content.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Inflates only when the list offers no recycled row; a recycled row still carries its
		// previous item's state, which the steps below overwrite.
		if (convertView == null) {
			LayoutInflater factory = (LayoutInflater) mcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = factory.inflate(R.layout.item_child_business,null);
		}
		LinearLayout lin = (LinearLayout) convertView.findViewById(R.id.lin);
		LinearLayout lin_item1 = (LinearLayout) convertView.findViewById(R.id.lin_business1);
		ImageView img_original1 = (ImageView) convertView.findViewById(R.id.img_original1);
		TextView name1 = (TextView) convertView.findViewById(R.id.txt_name1);
		TextView phone1 = (TextView) convertView.findViewById(R.id.txt_phone1);
		ImageView img_app1 = (ImageView) convertView.findViewById(R.id.img_app1);
		LinearLayout lin_item2 = (LinearLayout) convertView.findViewById(R.id.lin_business2);
		ImageView img_original2 = (ImageView) convertView.findViewById(R.id.img_original2);
		TextView name2 = (TextView) convertView.findViewById(R.id.txt_name2);
		TextView phone2 = (TextView) convertView.findViewById(R.id.txt_phone2);
		ImageView img_app2 = (ImageView) convertView.findViewById(R.id.img_app2);
		final ImageView img_ad = (ImageView) convertView.findViewById(R.id.img_ad);
		// Reset to a neutral state: both business cells hidden and unfocused, business layout
		// shown, ad hidden; a map with neither key renders as an empty row.
		img_original1.setImageResource(R.drawable.img_original);
		img_original2.setImageResource(R.drawable.img_original);
		lin_item1.setVisibility(View.INVISIBLE);
		lin_item2.setVisibility(View.INVISIBLE);
		// The click handlers read these tags to find which map in category.content the row shows.
		lin_item1.setTag(R.id.tag1_first,position);
		lin_item2.setTag(R.id.tag2_first,position);
		img_ad.setTag(R.id.tagad_first,position);
		lin.setVisibility(View.VISIBLE);
		img_ad.setVisibility(View.GONE);
		HashMap<String, Object> item = category.content.get(position);
		// Either business may be absent; its cell then stays INVISIBLE, which keeps its space so
		// the other cell does not shift.
		if(item != null && item.containsKey("business")){
					lin.setVisibility(View.VISIBLE);
		img_ad.setVisibility(View.GONE);
		Business busi1 = (Business) item.get("busi1");
		Business busi2 = (Business) item.get("busi2");
		if(busi1!=null){
			lin_item1.setVisibility(View.VISIBLE);
			name1.setText(busi1.b_name);
			// Only the first phone number is shown; a missing or empty list clears any text left
			// by a recycled row.
			if(busi1.phonelist!=null && busi1.phonelist.size()>0){
			   phone1.setText(busi1.phonelist.get(0).p_number);
			}else{
			   phone1.setText("");
			}
			// The app marker appears only when the business has a non-empty client link.
			if(busi1.clientLink!=null && busi1.clientLink.length()>0){
			   img_app1.setVisibility(View.VISIBLE);
			}else{
				img_app1.setVisibility(View.GONE);
			}
		}
		if(busi2!=null){
			lin_item2.setVisibility(View.VISIBLE);
			name2.setText(busi2.b_name);
			if(busi2.phonelist!=null && busi2.phonelist.size()>0){
				phone2.setText(busi2.phonelist.get(0).p_number);
			}else{
			    phone2.setText("");	
			}			
			if(busi2.clientLink!=null && busi2.clientLink.length()>0){
			   img_app2.setVisibility(View.VISIBLE);
			}else{
				img_app2.setVisibility(View.GONE);
			}
		}
		}else if(item != null && item.containsKey("ad")){
			
			// Ad rows hide the business layout and show the default ad image until a fetched
			// picture, if any, replaces it.
			Ad ad = (Ad) item.get("ad");
			lin.setVisibility(View.GONE);
			img_ad.setVisibility(View.VISIBLE);
			img_ad.setImageResource(R.drawable.default_ad);
			if(ad.ad_pic!=null && imageManager!=null){				
				imageManager.fetchDrawableOnThread(ad.ad_pic.picUrl, img_ad);
			}
		}
		// BusinessInfo.business is assigned before startActivity so the new screen can read it.
		// Log numbers are one-based: child position 3 in group 0 gives tagNum "4" and itemNum "1".
		lin_item1.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
				int childPos = (Integer) lin_item1.getTag(R.id.tag1_first);
				Business busi1 = (Business) category.content.get(childPos).get("busi1");
				BusinessInfo.business = busi1;
			    Intent intent = new Intent();
			    intent.setClass(mcontext, BusinessInfo.class);
			    mcontext.startActivity(intent);
			    if(type!=2){
			    Logs log = new Logs();
			    log.type=1;
			    log.itemId = category.id;
			    log.itemNum =String.valueOf(groupPosition+1);
				log.tagId = busi1.b_id;
				log.tagNum=String.valueOf(childPos+1);
				homeEngine.submitdLog(log);
			    }
			}
		});
		// Press turns the text white and shows the focus image. Up, cancel or outside restores a
		// green name, a black phone number and the plain image. Returning false leaves the gesture
		// to the click listener as well.
		lin_item1.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){					
					name1.setTextColor(mcontext.getResources().getColor(R.color.white));
					phone1.setTextColor(mcontext.getResources().getColor(R.color.white));
					img_original1.setImageResource(R.drawable.img_original_focus);
				}else if(event.getAction() == MotionEvent.ACTION_MOVE){
					// getX is relative to the cell, so the highlight stays while the finger is
					// left of the cell's right edge: with width 300, x 250 keeps it and x 320
					// clears it.
					if(event.getX()<lin_item1.getWidth()){					
						name1.setTextColor(mcontext.getResources().getColor(R.color.white));
						phone1.setTextColor(mcontext.getResources().getColor(R.color.white));		
						img_original1.setImageResource(R.drawable.img_original_focus);
					}else{						
						name1.setTextColor(mcontext.getResources().getColor(R.color.green));
						phone1.setTextColor(mcontext.getResources().getColor(R.color.black));
						img_original1.setImageResource(R.drawable.img_original);
					}
				}else if(event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_OUTSIDE
						|| event.getAction() == MotionEvent.ACTION_CANCEL){
					name1.setTextColor(mcontext.getResources().getColor(R.color.green));
					phone1.setTextColor(mcontext.getResources().getColor(R.color.black));	
					img_original1.setImageResource(R.drawable.img_original);
				}
				return false;
			}
		});
		// Same as the first cell's handler, but it reads "busi2".
		lin_item2.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				int childPos = (Integer) lin_item2.getTag(R.id.tag2_first);
				Business busi2 = (Business) category.content.get(childPos).get("busi2");
				BusinessInfo.business = busi2;
			    Intent intent = new Intent();
			    intent.setClass(mcontext, BusinessInfo.class);
			    mcontext.startActivity(intent);
			    if(type!=2){
			    Logs log = new Logs();
			    log.type=1;
			    log.itemId = category.id;
			    log.itemNum =String.valueOf(groupPosition+1);
				log.tagId = busi2.b_id;
				log.tagNum=String.valueOf(childPos+1);
				homeEngine.submitdLog(log);
			    }
			}
		});
		
		lin_item2.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					name2.setTextColor(mcontext.getResources().getColor(R.color.white));
					phone2.setTextColor(mcontext.getResources().getColor(R.color.white));
					img_original2.setImageResource(R.drawable.img_original_focus);
				}else if(event.getAction() == MotionEvent.ACTION_MOVE){
					// the second item sits on the right, so the raw screen x is compared
					if(event.getRawX()>lin_item2.getWidth()){
						// With width 300, a raw x of 450 keeps the highlight and a raw x of 200
						// clears it.
						name2.setTextColor(mcontext.getResources().getColor(R.color.white));
						phone2.setTextColor(mcontext.getResources().getColor(R.color.white));
						img_original2.setImageResource(R.drawable.img_original_focus);
					}else{
						name2.setTextColor(mcontext.getResources().getColor(R.color.green));
						phone2.setTextColor(mcontext.getResources().getColor(R.color.black));	
						img_original2.setImageResource(R.drawable.img_original);
					}
				}else if(event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_OUTSIDE
						|| event.getAction() == MotionEvent.ACTION_CANCEL){
					name2.setTextColor(mcontext.getResources().getColor(R.color.green));
					phone2.setTextColor(mcontext.getResources().getColor(R.color.black));
					img_original2.setImageResource(R.drawable.img_original);
				}
				return false;
			}
		});
		// The link is trimmed and passed through UiUtils.buildRedirectUrl, then opened with
		// ACTION_VIEW. A type-5 log with the ad id follows, whatever the type setting.
		img_ad.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				int childPos = (Integer) img_ad.getTag(R.id.tagad_first);
				Ad ad = (Ad) category.content.get(childPos).get("ad");
				String url= ad.ad_url.trim();
				url = UiUtils.buildRedirectUrl(url);
				Intent myIntent=new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		        mcontext.startActivity(myIntent);
		        Logs log = new Logs();
		        log.type=5;
		        log.id=ad.ad_id;
		        homeEngine.submitdLog(log);
			}
		});
		return convertView;
	}
}
