/*
 * Replaces the parent's height spec with AT_MOST of Integer.MAX_VALUE >> 2, the largest size
 * MeasureSpec's 30 size bits hold, so the list measures every row.
 */
package bobo.control;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 放在ScrollView里，显示全部行的ListView
 */
public class MyListView extends ListView {

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 不限高度，按全部行的高度测量
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
