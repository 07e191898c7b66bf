/*
 * Fills the call-history list from a List<Business> set through setmList. getView writes each
 * entry's b_name, the p_number of the first entry in its phonelist, and its time rendered through
 * the shared format field. Rows are recycled, so every text field is written on each call.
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Adapter for the call history, with one called business per row showing its name, first phone
 * number and the time of the last call.
 */
public class HistoryAdapter extends BaseAdapter {
	private Context mcontext;
	private List<Business> mList;
	/**
	 * One formatter serves every row; e.g. a time of 1450252800 seconds becomes 1450252800000 ms
	 * and is shown in the device's time zone as year-month-day hour:minute.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	public HistoryAdapter(Context context) {
		mcontext = context;
	}

	public void setmList(List<Business> mList) {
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
			convertView = mInflater.inflate(R.layout.item_history_business, null);
		}
		TextView txt_name = (TextView) convertView.findViewById(R.id.txt_name);
		TextView txt_num = (TextView) convertView.findViewById(R.id.txt_num);
		TextView txt_time = (TextView) convertView.findViewById(R.id.txt_time);
		Business busi = mList.get(position);
		txt_name.setText(busi.b_name);
		if (busi.phonelist != null && busi.phonelist.size() > 0) {
			txt_num.setText(busi.phonelist.get(0).p_number);
		} else {
			// Clearing the text matters because a recycled row would otherwise still show the
			// number of the business it displayed last.
			txt_num.setText("");
		}
		// time is stored in seconds (see BusinessInfo), Date takes milliseconds.
		txt_time.setText(format.format(new Date(busi.time * 1000)));
		return convertView;
	}
}
