/*
 * Shows search hits from a List<Business> set through setList, one row per business with b_name,
 * cateName and the p_number of the first phonelist entry. getView reuses recycled rows, so each
 * TextView is written on every call, and an empty string is written when the category or the phone
 * list is absent.
 */
package bobo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import bobo.activity.R;
import bobo.entity.Business;

import java.util.List;

/**
 * Adapter for the search results, with one found business per row showing its name, its category
 * and its first phone number.
 */
public class SearchResultAdapter extends BaseAdapter {
	private Context mcontext;
	private List<Business> mList;

	public SearchResultAdapter(Context context) {
		mcontext = context;
	}

	public void setList(List<Business> mList) {
		this.mList = mList;
	}

	@Override
	public int getCount() {
		if (mList == null) {
			return 0;
		} else {
			return mList.size();
		}
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) mcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.item_search_result, null);
		}
		TextView txt_name = (TextView) convertView.findViewById(R.id.txt_name);
		TextView txt_catename = (TextView) convertView.findViewById(R.id.txt_catename);
		TextView txt_num = (TextView) convertView.findViewById(R.id.txt_num);
		Business busi = mList.get(position);
		txt_name.setText(busi.b_name);
		if (busi.cateName != null) {
			txt_catename.setText(busi.cateName);
		} else {
			txt_catename.setText("");
		}
		// A null or empty phonelist yields a blank number; calling get(0) on an empty list would
		// throw IndexOutOfBoundsException.
		if (busi.phonelist != null && busi.phonelist.size() > 0) {
			txt_num.setText(busi.phonelist.get(0).p_number);
		} else {
			txt_num.setText("");
		}
		return convertView;
	}
}
