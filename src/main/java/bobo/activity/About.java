/*
 * Shows a static page with the app's version and channel text; the back button closes it and
 * nothing else is wired.
 */
package bobo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import bobo.control.MBottomBar;
import bobo.res.SResources;

public class About extends Activity implements View.OnClickListener {
	private Button btn_back;
	private TextView txt_v;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		initControl();
	}

	public void onClick(View v) {
		if (v == btn_back) {
			finish();
		}
	}

	// 初始化控件
	private void initControl() {
		MBottomBar mb = (MBottomBar) findViewById(R.id.mb);
		// The bottom bar is looked up but may be absent from the layout, so it is only configured
		// when found.
		if (mb != null) {
			mb.setParent(MBottomBar.MORE, false);
		}
		btn_back = (Button) findViewById(R.id.btn_back);
		txt_v = (TextView) findViewById(R.id.txt_v);
		// Version and channel are joined with an underscore, so values A and B display as "A_B".
		txt_v.setText(SResources.K_VERSION + "_" + SResources.K_CHANNEL);
		btn_back.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
