/*
 * Feeds a list view the saved phone contacts: setmList hands over a List<Phone>, getCount reports
 * its size, and getView fills one row per Phone with its p_name and p_number. The list is kept by
 * reference, not copied, and setmList does not redraw anything, so the caller notifies the adapter
 * after a change.
 */
package bobo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import bobo.activity.R;
import bobo.entity.Phone;

import java.util.List;

/**
 * Adapter for the saved numbers, with one saved contact per row showing its name and number.
 */
public class CommonPhoneAdapter extends BaseAdapter {
	private Context mcontext;
	private List<Phone> mList;

	public CommonPhoneAdapter(Context context) {
		mcontext = context;
	}

	public void setmList(List<Phone> mList) {
		this.mList = mList;
	}

	@Override
	public int getCount() {
		// Until setmList is called the list is null, so the view sees zero rows instead of
		// failing.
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
			convertView = mInflater.inflate(R.layout.item_common_phone, null);
		}
		TextView txt_name = (TextView) convertView.findViewById(R.id.txt_name);
		TextView txt_num = (TextView) convertView.findViewById(R.id.txt_num);
		Phone phone = mList.get(position);
		txt_name.setText(phone.p_name);
		txt_num.setText(phone.p_number);
		return convertView;
	}
}
