/*
 * Drives an AutoCompleteTextView's suggestions from two parallel lists, keys and pinyins, where
 * pinyins.get(i) belongs to keys.get(i). getFilter hands out one KeyFilter, whose performFiltering
 * builds a new matching list and whose publishResults swaps it into mList, the list that getCount,
 * getItem and getView read. Until the first filtering, mList is the keys list itself.
 */
package bobo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The keyword suggestions of an AutoCompleteTextView. A key is shown when the key or its pinyin
 * (the entry at the same index of pinyins) contains the typed text, ignoring case.
 */
public class SearchAdapter<T> extends BaseAdapter implements Filterable {
	private Context mcontext;
	private int layout;
	private List<T> keys;
	private List<String> pinyins;
	private List<T> mList; // the keys shown now
	private Filter filter;

	public SearchAdapter(Context context, int layout, List<T> keys, List<String> pinyins) {
		mcontext = context;
		this.layout = layout;
		this.keys = keys;
		this.pinyins = pinyins;
		mList = keys;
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
	public T getItem(int position) {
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
			// The layout's root must be a TextView, because getView casts the whole row to one and
			// puts the key's toString into it.
			convertView = mInflater.inflate(layout, parent, false);
		}
		((TextView) convertView).setText(getItem(position).toString());
		return convertView;
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new KeyFilter();
		}
		return filter;
	}

	private class KeyFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			// Filter runs this method on a worker thread and publishResults on the UI thread, so
			// only publishResults assigns mList.
			FilterResults results = new FilterResults();
			List<T> newList = new ArrayList<T>();
			if (prefix == null || prefix.length() == 0) {
				// An empty or null prefix restores every key, copied into a new list, so after any
				// filtering mList no longer aliases keys.
				newList.addAll(keys);
			} else {
				String text = prefix.toString().toLowerCase();
				int size = keys.size();
				for (int i = 0; i < size; i++) {
					T key = keys.get(i);
					// the pinyin entry may be null (see HomeEngine.getKeyList)
					String pinyin = i < pinyins.size() ? pinyins.get(i) : null;
					// E.g. typing "DEJ" is lowercased to "dej" and matches the key whose pinyin
					// entry is "kendeji", whatever the key's own text; a pinyins list shorter than
					// keys leaves the extra keys to match on their text alone.
					if (key.toString().toLowerCase().contains(text)
							|| (pinyin != null && pinyin.toLowerCase().contains(text))) {
						newList.add(key);
					}
				}
			}
			results.values = newList;
			results.count = newList.size();
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			mList = (List<T>) results.values;
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}
}
