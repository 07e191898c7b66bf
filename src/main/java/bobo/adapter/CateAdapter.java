/*
 * Supplies one row per category from the list given to setList. Each row shows the category's name
 * and description and, when an ImageManager was set and the category has a picture, that picture
 * fetched through fetchDrawableOnThread. A null list counts as empty for getCount and getItem.
 */
package bobo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import bobo.activity.R;
import bobo.engine.ImageManager;
import bobo.entity.BoboCategory;

import java.util.List;

public class CateAdapter extends  BaseAdapter{
	private Context mcontext;
	private List<BoboCategory> mList;
	private ImageManager imageManager;
	public void setImageManager(ImageManager imageManager) {
		this.imageManager = imageManager;
	}
	public CateAdapter(Context context){
		mcontext = context;
	}
	public void setList(List<BoboCategory> mList) {
	this.mList = mList;
}
	@Override
	public int getCount() {
		if(mList==null){
			return 0;
		}else{
			return mList.size();
		}		
	}
	@Override
	public Object getItem(int position) {
		 // Out-of-range positions, such as -1 or the list size, give null instead of throwing.
		 if(position >= getCount() || position<0){
	    	 return null;
	     }
		if(mList!=null && mList.size()>=1){
			return mList.get(position);
		}else{
			return null;
		}			
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view is inflated on every call and convertView is ignored, so each row starts from
		// the layout's defaults.
		LayoutInflater mInflater = (LayoutInflater) mcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View view = mInflater.inflate(R.layout.item_group_cate, null);
	    ImageView img_pic = (ImageView) view.findViewById(R.id.img_pic);
	    TextView txt_name = (TextView) view.findViewById(R.id.txt_name);
	    ImageView img_original = (ImageView) view.findViewById(R.id.img_original);
	    TextView txt_des = (TextView) view.findViewById(R.id.txt_des);
	    BoboCategory item = mList.get(position);
	    txt_name.setText(item.name);
	    // A null or empty description shows as blank text.
	    if(item.des!=null && item.des.length()>0){
	    	txt_des.setText(item.des);
	    }else{
	    	txt_des.setText("");
	    }
	    // Without a picture or an image manager, img_pic keeps the image the layout gives it.
	    if(item.pic!=null && imageManager!=null){
    	imageManager.fetchDrawableOnThread(item.pic.picUrl, img_pic);
        }
		return view;
	}

}
