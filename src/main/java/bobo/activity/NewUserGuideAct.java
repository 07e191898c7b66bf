/*
 * Shows a five-page swipe guide with a row of dots, where the disabled dot marks the current page.
 * The last page's start button and the back key both write the "Help" preference isShow as false.
 * The value read at creation decides what follows: on first run (true) Home is opened, otherwise
 * the guide just closes. onStop finishes the activity, so the guide never stays in the back stack.
 */
package bobo.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import bobo.adapter.ViewPageAdapter;

import java.util.ArrayList;
import java.util.List;

public class NewUserGuideAct extends Activity implements
		ViewPager.OnPageChangeListener {
	private LinearLayout lin_pager_point;

	private int mCurSel;

	private ImageView[] mImageViews;
	private static final int[] viewBackground = new int[] {
			R.drawable.guide01, R.drawable.guide02, R.drawable.guide03,
			R.drawable.guide04, R.drawable.guide05 };
	private int mViewCount;
	private ViewPager mViewPager;
	private List<View> mListViews;

	private ViewPageAdapter mPageAdapter;
	private SharedPreferences preferences;
	/**
	 * Read once in onCreate; true means the guide was opened at first launch, false means it was
	 * reopened later, e.g. from the help row.
	 */
	private boolean isShow = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_user_guide);
		mListViews = new ArrayList<View>();
		preferences = getSharedPreferences("Help", MODE_PRIVATE);
		isShow = preferences.getBoolean("isShow", true);
		initControl();
		initData();
	}

	private void initControl() {
		mViewCount = viewBackground.length;
		mViewPager = (ViewPager) findViewById(R.id.viewpagerLayout);

		lin_pager_point = (LinearLayout) findViewById(R.id.lin_pager_point);
		mImageViews = new ImageView[mViewCount];
		for (int i = 0; i < mViewCount; i++) {
			// The dot layout must contain at least five ImageView children, one per page.
			mImageViews[i] = (ImageView) lin_pager_point.getChildAt(i);
			mImageViews[i].setEnabled(true);
			mImageViews[i].setTag(i);

			View view = getLayoutInflater().inflate(
					R.layout.item_new_user_guide, null);
			view.setBackgroundResource(viewBackground[i]);
			
			// only the last page shows the start button
			Button btn_start = (Button)view.findViewById(R.id.btn_start);
			// Index 4 is the last of the five pages.
			if (i == 4){
				btn_start.setVisibility(View.VISIBLE);
			}else{
				btn_start.setVisibility(View.INVISIBLE);
			}
			btn_start.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("isShow", false);							
					editor.commit();
					// Uses the value from creation, not the one just written, so the first run
					// goes on to Home and later visits simply close.
					if (isShow) {
						Intent it = new Intent(NewUserGuideAct.this, Home.class);
						startActivity(it);
					} else {
						finish();
					}
				}
			});
			mListViews.add(view);
		}

		mCurSel = 0;
		// Page 0 starts selected, so its dot is disabled.
		mImageViews[mCurSel].setEnabled(false);

	}

	private void initData() {
		mPageAdapter = new ViewPageAdapter(mListViews);
		mViewPager.setAdapter(mPageAdapter);
		mViewPager.setOnPageChangeListener(this);
	}

	private void setCurPoint(int index) {
		// Ignores out-of-range pages and repeats of the current page, so only two dots change per
		// page turn.
		if (index < 0 || index > mViewCount - 1 || mCurSel == index) {
			return;
		}
		mImageViews[mCurSel].setEnabled(true);
		mImageViews[index].setEnabled(false);

		mCurSel = index;
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int arg0) {
		setCurPoint(arg0);

	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back acts like the start button: on first run it saves the flag and opens Home;
			// otherwise it just closes the guide.
			if(isShow){
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("isShow", false);							
				editor.commit();
				Intent it = new Intent(NewUserGuideAct.this, Home.class);
				startActivity(it);				
			}else{
				finish();
			}
			ret=true;
		}else{
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Closes the guide once it is hidden, e.g. after Home starts, so returning does not show
		// it again.
		finish();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		finish();
	}
}
