/*
 * Shows a banner ad in a WebView in a repeating cycle against a remote ad server. requestHeader
 * sends device details as request headers, signed with pcheck (SHA1 of the joined values) and
 * icheck (MD5 of pcheck plus the serial key). The reply's response headers give adid, updatetime
 * and refresh. parserHeader then schedules the next requestHeader after refresh seconds and asks
 * for the body HTML, which displayAd loads into the WebView. The first finished page load of each
 * body reports a display, and a tapped link reports a click and opens outside the app. setWebView
 * must be called before a body arrives, and onDestroy stops the cycle.
 */
package bobo.suizong;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import bobo.engine.HttpEngine;
import bobo.engine.MD5;
import bobo.res.SResources;
import bobo.tools.UiUtils;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/** 随纵广告 **/
public class ADApi {

	private static final String TAG = "ADApi";
	private Timer mTimer;
	private Context mContext;
	private WebView mWebView;
	private String mADid;
	private String mUpdateTime;
	/**
	 * Set on every body load, so only the first onPageFinished of that load shows the view and
	 * reports a display.
	 */
	private boolean isFirstDisplay;
	/**
	 * Checked only for header replies: a header reply that arrives after onDestroy starts no body
	 * request and no new timer task.
	 */
	private boolean isDestroyed;
	/**
	 * Recomputed on every header request as the screen width minus 10, so a 480-pixel-wide screen
	 * sends 470.
	 */
	private int ADWIDTH = 320;
	private int ADHEIGHT = 48;
	private static final String APPKEY = "YOUR_APP_KEY";
	private static final String SERIALKEY = "YOUR_SERIAL_KEY";
	
	public static final String URL_HEADERAPI = "http://api.suizong.com/mobile/ADServerGet4GH";
	public static final String URL_BODYAPI =  "http://api.suizong.com/mobile/ADServerGetBody4GH";
	public static final String URL_RECORDDISPLAYAPI =  "http://api.suizong.com/mobile/ADServerShow4GH";
	public static final String URL_RECORDCLICKAPI =  "http://api.suizong.com/mobile/ADServerClick4GH";
	
	private static final int MSG_HEADER = 1000;
	private static final int MSG_BODY = 1001;
	private static final int MSG_DISPLAY = 1002;
	private static final int MSG_CLICK = 1003;
	
	public ADApi(Context context){
		this.mContext = context;
	}
	
	public void setWebView(WebView webView){
		this.mWebView = webView;
	}
	
	public void requestHeader(){
		// Slots 0–12 hold the signed values and slots 13 and 14 hold pcheck and icheck.
		Header[] header = new Header[15];
		int i;
		header[0] = new BasicHeader("appkey", APPKEY);
		String IMEI = UiUtils.getIMEI(mContext);
		header[1] = new BasicHeader("uuid", IMEI);
		header[2] = new BasicHeader("client", "2");
		String ip  = UiUtils.getLocalIpAddress();
		header[3] = new BasicHeader("ip", ip);
		String osVersion  = Build.VERSION.RELEASE;
		header[4] = new BasicHeader("osversion", osVersion);
		String density  = UiUtils.getScreenDensity(mContext)+"";
		header[5] = new BasicHeader("density", density);
		ADWIDTH = UiUtils.getScreenWidth(mContext)-10;
		header[6] = new BasicHeader("aw", ADWIDTH+"");
		header[7] = new BasicHeader("ah", ADHEIGHT+"");
		header[8] = new BasicHeader("pw", UiUtils.getScreenWidth(mContext)+"");
		header[9] = new BasicHeader("ph", UiUtils.getScreenHeight(mContext)+"");
		
		header[10] = new BasicHeader("long", SResources.LOCATIONCITYLNG+"");
		header[11] = new BasicHeader("lat", SResources.LOCATIONCITYLAT+"");
		header[12] = new BasicHeader("device", Build.MODEL);
		// The values are joined in slot order with no separators, so reordering or changing any of
		// headers 0–12 changes the signature.
		String pcheckSource = "";
		for(i=0;i<13;i++){
			pcheckSource += header[i].getValue();
		}
		// If SHA1 throws, pcheck stays empty and the request is still sent with that value.
		String pcheck = "";
		try {
			pcheck = UiUtils.SHA1(pcheckSource);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		String icheckSource = pcheck+SERIALKEY;
		
		
		String icheck = MD5.toMd5(icheckSource.getBytes());
		
		header[13] = new BasicHeader("pcheck", pcheck);
		header[14] = new BasicHeader("icheck", icheck);
		
		String url = URL_HEADERAPI;
		HttpEngine.getHttpEngine().begineGet(url, header, MSG_HEADER, mHandler, mContext, false);
	}
	
	/**
	 * type 1 fetches the ad body, 2 records a display and 3 records a click; any other value falls
	 * back to the body request. All three use the same headers, signed over adid followed by
	 * updatetime.
	 */
	public void requestBody(String adid, String updatetime,int type ){
		if(adid == null||adid.length()<1){
			return;
		}
		Header[] header = new Header[4];
		header[0] = new BasicHeader("adid", adid);
		// updatetime is null when the header reply lacked it.
		header[1] = new BasicHeader("updatetime", updatetime);
		String pcheckSource = "";
		int i;
		for(i=0;i<2;i++){
			pcheckSource += header[i].getValue();
		}
		String pcheck = "";
		try {
			pcheck = UiUtils.SHA1(pcheckSource);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String icheck = MD5.toMd5((pcheck +SERIALKEY).getBytes());
		header[2] = new BasicHeader("pcheck", pcheck);
		header[3] = new BasicHeader("icheck", icheck);
		
		String url = URL_BODYAPI;
		int code = MSG_BODY;
		
		if(type == 1){
			url = URL_BODYAPI;
			code = MSG_BODY;
		}else if (type == 2){
			url = URL_RECORDDISPLAYAPI;
			code = MSG_DISPLAY;
		}else if (type == 3){
			url = URL_RECORDCLICKAPI;
			code = MSG_CLICK;
		}
		HttpEngine.getHttpEngine().begineGet(url, header, code, mHandler, mContext, false);
	}

	/**
	 * Runs on the thread that created this object; only header and body replies change any state
	 * here.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			byte[] data;
			Header[] headers;
			switch (msg.what) {
			case MSG_HEADER:
				if (msg.getData().getBoolean("done") && !isDestroyed) {
					headers = (Header[]) ((Object[]) msg.obj)[0];
					parserHeader(headers);
				}
				break;
			case MSG_BODY:
				if (msg.getData().getBoolean("done")) {
					data = (byte[]) ((Object[]) msg.obj)[1];
					if(data!=null){
						String str = null;
						try {
							str = new String(data,"utf-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						Log.e(TAG, str);
						displayAd(str);
					}
				}
				break;
			case MSG_DISPLAY:
				if (msg.getData().getBoolean("done")) {
					headers = (Header[]) ((Object[]) msg.obj)[0];
				}
				break;
			case MSG_CLICK:
				if (msg.getData().getBoolean("done")) {
					headers = (Header[]) ((Object[]) msg.obj)[0];
				}
				break;
			}
		}
	};
	
	private WebViewClient webViewClient = new WebViewClient(){
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			requestBody(mADid, mUpdateTime, 3);
			Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); 
			mContext.startActivity(myIntent);
			return true;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			Log.e(TAG, "loadurl");
			if(isFirstDisplay){
				mWebView.setVisibility(View.VISIBLE);
				requestBody(mADid, mUpdateTime, 2);
				isFirstDisplay = false;
			}
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
		}
	};
	
	/**
	 * JavaScript is enabled and the HTML is loaded with the server path as its base URL, so
	 * relative links in the ad resolve against it.
	 */
	private void displayAd(String str){
		mWebView.setWebViewClient(webViewClient);
		mWebView.getSettings().setJavaScriptEnabled(true);
		String  baseUrl = "http://api.suizong.com/mobile";
		isFirstDisplay = true;
		mWebView.loadDataWithBaseURL(baseUrl, str,"text/html","utf-8",null);
	}
	
	/**
	 * Each header name becomes a bundle key, so a repeated name keeps its last value, and headers
	 * with empty names are dropped.
	 */
	private void parserHeader(Header[] headers){
		if(headers==null||headers.length<1){
			return;
		}
		Bundle b = new Bundle();
		for(int i=0;i<headers.length;i++){
			String name = headers[i].getName();
			String value = headers[i].getValue();
			if(name!=null&&name.length()>0){
				b.putString(name, value);
			}
		}
		String adid = b.getString("adid");
		String updatetime = b.getString("updatetime");
		String refresh = b.getString("refresh");
		// A missing or unparsable refresh value ends up as 20 seconds only if str2int returns zero
		// or less, since Refresh replaces any such value with 20.
		int freshtime = UiUtils.str2int(refresh);
		Refresh(freshtime);
		mADid = adid;
		mUpdateTime = updatetime;
		Log.e(TAG, "adid:"+adid);
		Log.e(TAG, "updatetime:"+updatetime);
		requestBody(mADid,mUpdateTime, 1);
	}

	/**
	 * Schedules a one-shot task, and every header reply schedules the next one, which makes the
	 * loop; a refresh of 30 gives 30000 ms. The task calls requestHeader on the Timer's own
	 * thread.
	 */
	private void Refresh(int second){
		if(second<=0){
			second  = 20;
		}	
		TimerTask task = new TimerTask(){
			public void run() {
				requestHeader();
			}
		};
		if(mTimer==null){
			mTimer = new Timer();
		}
		mTimer.schedule(task,second*1000);
	}
	
	/**
	 * Cancelling the Timer drops any pending refresh, and it cannot be scheduled again; the
	 * isDestroyed check keeps a late header reply from trying.
	 */
	public void onDestroy(){
		isDestroyed = true;
		if(mTimer!=null){
			mTimer.cancel();
		}
	}
}
