/*
 * Lists past search keywords: setSearchList stores the caller's List<SearchHistory> by reference,
 * getCount treats a null list as empty, and getView writes each entry's key into txt_history of a
 * recycled or newly inflated item_history_search row.
 */
package bobo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import bobo.activity.R;
import bobo.entity.SearchHistory;

import java.util.List;

/**
 * Adapter for the search history, with one searched keyword per row.
 */
public class SearchHistoryAdapter extends BaseAdapter {
	private Context mcontext;
	private List<SearchHistory> searchList;

	public SearchHistoryAdapter(Context context) {
		mcontext = context;
	}

	public void setSearchList(List<SearchHistory> searchList) {
		this.searchList = searchList;
	}

	@Override
	public int getCount() {
		if (searchList == null) {
			return 0;
		} else {
			return searchList.size();
		}
	}

	@Override
	public Object getItem(int position) {
		return searchList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) mcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with a null parent drops the layout_ attributes on the row's root element.
			convertView = mInflater.inflate(R.layout.item_history_search, null);
		}
		TextView txt_history = (TextView) convertView.findViewById(R.id.txt_history);
		txt_history.setText(searchList.get(position).key);
		return convertView;
	}
}
