/*
 * Background service that fetches the push ad XML, picks an ad through PushApi, downloads its APK
 * and posts an install notification. onCreate schedules a repeating "push.alarm" broadcast. Each
 * onStart either fetches the list when none is held, or reschedules the alarm from the frequency,
 * refreshes the list and tries to show an ad. Results come back through mHandler, which stores new
 * lists and triggers the notification; mCurad carries the chosen ad from downApp to
 * showNotification.
 */
package bobo.push;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import bobo.activity.R;
import bobo.engine.FileEngine;
import bobo.engine.HttpEngine;
import bobo.res.FileResources;
import bobo.res.SResources;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class PushService extends Service {

	private static final int MSG_GETPUSHAD = 1000;
	private static final int MSG_DOWNAPP = 1001;
	private AlarmManager mAlarmManager;
	private PendingIntent mPengdingIntent;

	private PushAd mPushAd;
	private PushApi mPushApi;
	private Adver mCurad;
	/**
	 * Messages carry a "done" flag in their data, and MSG_GETPUSHAD also expects the response
	 * bytes at index 1 of an Object[] in obj.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_GETPUSHAD: {
				boolean isFinish = msg.getData().getBoolean("done");
				if (!isFinish) {
					break;
				}
				Object objs[] = (Object[]) msg.obj;
				byte[] buffer = (byte[]) objs[1];
				if (buffer != null && buffer.length > 0) {
					InputStream in = new ByteArrayInputStream(buffer);
					PushAdXMLParser parser = new PushAdXMLParser();
					PushAd temAd = parser.getPushAd(in);
					// This replaces the held list even when parsing returned null, so the next
					// onStart fetches again.
					PushService.this.mPushAd = temAd;
					PushService.this.mPushApi.setPushAd(temAd);
				}
			}
				break;
			case MSG_DOWNAPP: {
				boolean isFinish = msg.getData().getBoolean("done");
				if (!isFinish) {
					break;
				}
				// Control falls through to default, which only breaks.
				showNotification();
			}
			default:
				break;
			}
		}
	};
	private NotificationManager mNM;
	@Override
	public void onCreate(){
		super.onCreate();
		mPushApi = new PushApi(this);
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		mAlarmManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);
		Intent intent = new Intent();
		intent.setAction("push.alarm");
		mPengdingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
		// The first alarm fires one minute from now and then every two minutes, until onStart
		// reschedules it.
		long time = System.currentTimeMillis() + 1000 * 60;
		int interval = 1000 * 60 * 2;
		mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time, interval,
				mPengdingIntent);
	}
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.e("pushservice", "onstart");
		// With no list yet, only a fetch is started, and an ad can be shown on a later start once
		// MSG_GETPUSHAD has stored a list.
		if (mPushAd == null || mPushAd.adList.size() < 1) {
			this.downAd();
		} else {
			int freq = 0;
			if (mPushAd.getFrequency() != null) {
				freq = mPushAd.getFrequency().freq;
			}
			int interval = 1000 * 60 * 15;
			if (freq > 0) {
				// This is three hours in milliseconds split freq ways, so freq 4 gives 2,700,000
				// ms (45 minutes), and freq 0 or less keeps 15 minutes. Setting the same
				// PendingIntent again replaces the earlier alarm.
				interval = 1000 * 60 * 60 * 3 / freq;
			}
			long time = System.currentTimeMillis() + interval;
			mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time, interval,
					mPengdingIntent);
			// downApp uses the list PushApi holds now, and the refreshed list replaces it only
			// when MSG_GETPUSHAD is handled.
			this.downAd();
			this.downApp();
		}
	}

	private void downAd() {
   	    String url = "http://push.adserver.example/ad/getPushXml/";
		url += SResources.K_CHANNEL;
		HttpEngine.getHttpEngine().begineGet(url, MSG_GETPUSHAD, mHandler, this,
				false);
	}
    
	@Override
	public void onDestroy() {
        mNM.cancel(MOOD_NOTIFICATIONS);

	}
	private final IBinder mBinder = new Binder() {
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			return super.onTransact(code, data, reply, flags);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private void downApp() {
		// getAd already records this ad as displayed, before any download or notification.
		mCurad = mPushApi.getAd();
		if (mCurad == null) {
			return;
		}
		String filename = FileEngine.getFileName(mCurad.packageUrl, null)
				.trim();
		String newFile = Environment.getExternalStorageDirectory().toString()
				+ FileResources.FILE_ADAPPDOWNLOAD + "/" + filename + ".apk";
		// An APK already on storage skips the download and posts MSG_DOWNAPP at once.
		if (FileEngine.isExist(newFile)) {
			Message msg = Message.obtain();
			msg.what = MSG_DOWNAPP;
			msg.getData().putBoolean("done", true);
			mHandler.sendMessage(msg);
		} else {
			HttpEngine.getHttpEngine().begineDownPushAd(mCurad.packageUrl,
					MSG_DOWNAPP, mHandler, this, 0, 0);
		}
	}
    
	/**
	 * A single fixed id means each notification replaces the previous one and onDestroy can cancel
	 * it.
	 */
	private static int MOOD_NOTIFICATIONS = R.layout.home;
	
	private void showNotification() {
		Log.e("pushservice", "广告显示");
		Adver ad = mCurad;
		if (ad == null) {
			return;
		}
		Log.e("pushservice", "广告显示成功");
		String filename = FileEngine.getFileName(mCurad.packageUrl, null)
				.trim();
		String tempname = filename + ".dat";
		String filePath = Environment.getExternalStorageDirectory().toString()
				+ FileResources.FILE_ADAPPDOWNLOAD + "/" + tempname;
		String newFile = Environment.getExternalStorageDirectory().toString()
				+ FileResources.FILE_ADAPPDOWNLOAD + "/" + filename + ".apk";
		try {
			// The .dat file is moved to the .apk name that the install intent points at, and an
			// IOException here is only printed.
			FileEngine.moveFile1(filePath, newFile);
		} catch (IOException e2) {
			e2.printStackTrace();
		}
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		File file = new File(newFile);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");

		CharSequence tickText = ad.adverName;
		// An older installed version appends a new-version note to the ticker text.
		int type = mPushApi.isInstall(ad.appName, ad.version);
		if (type == 1) {

			tickText = tickText + "有新版本";
		}
		Notification notification = new Notification(R.drawable.more_share,
				tickText, System.currentTimeMillis());
		PendingIntent contentIntent = PendingIntent
		.getActivity(this, 0, intent, 0);
		CharSequence contentText = null;
		// The slogan is preferred, and an empty or null slogan falls back to intro.
		if (ad.slogan != null && ad.slogan.length() > 0) {
			contentText = ad.slogan;
		} else {
			contentText = ad.intro;
		}
		CharSequence contentTitle = ad.adverName;
		notification.setLatestEventInfo(this, contentTitle, contentText,
				contentIntent);
		// Auto-cancel removes the notification once it is tapped.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		mNM.notify(MOOD_NOTIFICATIONS, notification);
	}
}
