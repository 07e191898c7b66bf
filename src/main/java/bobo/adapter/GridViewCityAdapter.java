/*
 * Supplies the cells of a city grid: setList stores the caller's List<City> without copying it,
 * getCount reports its size or zero while it is null, and getView shows each City's name in a
 * reused or newly inflated cell.
 */
package bobo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import bobo.activity.R;
import bobo.entity.City;

import java.util.List;

/**
 * Adapter for the grid of other cities, with one city name per cell.
 */
public class GridViewCityAdapter extends BaseAdapter {
	private Context mcontext;
	private List<City> mList;

	public GridViewCityAdapter(Context context) {
		mcontext = context;
	}

	public void setList(List<City> mList) {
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
		// A recycled cell is reused as it is and only its text is replaced, since every cell comes
		// from the same item_gridview_city layout.
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) mcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.item_gridview_city, null);
		}
		TextView cityname = (TextView) convertView.findViewById(R.id.cityname);
		cityname.setText(mList.get(position).name);
		return convertView;
	}
}
