/*
 * Sends user feedback and a phone number to the server as one HTTP GET and closes the screen once
 * a reply body arrives. The submit button builds the query, HttpEngine performs the request, and
 * the handler gets the result under MSGWHAT_FEEDBACK.
 */
package bobo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import bobo.control.MBottomBar;
import bobo.engine.HttpEngine;
import bobo.res.SResources;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class FeedBack extends Activity implements View.OnClickListener{
	private Button btn_back,btn_submit;
	private EditText et_content,et_phonenum;
	
	private static final int MSGWHAT_FEEDBACK = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedbackmain);
		initControl();
	}
	
	private void initControl(){
		MBottomBar mb = (MBottomBar) findViewById(R.id.mb);
		if(mb != null) {
			mb.setParent(MBottomBar.MORE, false);
		}
		
		btn_back=(Button)findViewById(R.id.activityback);
		btn_submit=(Button)findViewById(R.id.submit);
		et_content=(EditText)findViewById(R.id.content);
		et_phonenum=(EditText)findViewById(R.id.phonenum);
		btn_back.setOnClickListener(this);
		btn_submit.setOnClickListener(this);
	}


	
	@Override
	public void onClick(View v) {
		if(v==btn_back){
			finish();
		}else if(v==btn_submit){
			String content=String.valueOf(et_content.getText());
			String phonenum=String.valueOf(et_phonenum.getText());
			
			String url = SResources.HOST_NAME + "/bobo/huodong/feedback.html";
			try {
				// Both fields are URL-encoded as UTF-8; for example content "a b" becomes
				// content=a+b, and an empty field is sent as an empty value.
				url += "?content="+URLEncoder.encode(content, "UTF-8")+"&mobile="+URLEncoder.encode(phonenum, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return ;
			}
			// The reply comes back on handler with what set to MSGWHAT_FEEDBACK.
			HttpEngine.getHttpEngine().begineGet(url, MSGWHAT_FEEDBACK, handler, this, true);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == MSGWHAT_FEEDBACK) {
				// A result counts as success only when data has done true and element 1 of the
				// Object[] in obj is a non-null byte array; anything else leaves the screen open
				// without a message.
				if(msg.getData().getBoolean("done")) {
					Object[] obj = (Object[])msg.obj;
					byte[] bt = (byte[])obj[1];
					
					if(bt != null) {
						Toast.makeText(FeedBack.this, "您的反馈意见已经提交成功", Toast.LENGTH_SHORT).show();
						FeedBack.this.finish();
					}
				}
			}
		}
	};
}
