/*
 * Decides whether to push an ad now and which one, using a PushAd given through setPushAd and a
 * display history kept in private preferences. getAd applies its gates in order: a percent roll,
 * the network flags, the time-slot flags and the daily cap. It then walks the ads from the one
 * after the last shown, skipping installed up-to-date apps and ads that fail their own slot and
 * roll. The chosen ad's time, index and id, and the raised count, are saved so that later calls
 * rotate through the list.
 */
package bobo.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Calendar;
import java.util.Date;

public class PushApi {
	private static final String PUSHCONFIG = "pushconfig";
	private static final String LASTTIME = "lasttime";
	private static final String DISPLAYCOUNT = "displaycount";
	private static final String LASTDISPLAYINDEX = "lastdisplayindex";
	private static final String LASTDISPLAYID = "lastdisplayid";
	private Context mContext;
	private PushAd mPushAd;
	/**
	 * oneDayTimesProcess loads these from preferences, and getAd reads them only after that call.
	 */
	private int mLastDisplayIndex;
	private String mLastDisplayId;
	private int mLastDisplayCount;

	public PushApi(Context context) {
		this.mContext = context;
	}

	public void setPushAd(PushAd pushAd) {
		this.mPushAd = pushAd;
	}

	public Adver getAd() {
		Adver ad = null;
		if (mPushAd == null || mPushAd.adList.size() < 1) {
			return ad;
		}
		// The do/while(false) lets each failed gate break straight to returning null.
		do {
			boolean pushProb = this.isProbabilityProcess(mPushAd
					.getProbability());
			if (!pushProb) {
				break;
			}
			Frequency frequecy = mPushAd.getFrequency();
			if (frequecy == null) {
				break;
			}
			boolean pushNet = isNetProcess(frequecy.netType);
			if (!pushNet) {
				break;
			}

			boolean pushPeriod = isTimeProcess(frequecy.period);
			if (!pushPeriod) {
				break;
			}
			if (frequecy != null) {
				int times = frequecy.oneDayTimes;
				boolean isTimeProcess = oneDayTimesProcess(times);
				if (isTimeProcess) {
					int startIndex = 0;
					// The walk resumes after the last shown ad only if its saved index and id
					// still match. For example, with 3 ads, a saved index of 1 with a matching id
					// starts at 2, while a saved index of 2 fails the bound and starts at 0.
					if (mLastDisplayIndex >= 0
							&& mLastDisplayIndex < mPushAd.adList.size() - 1) {
						ad = mPushAd.adList.get(mLastDisplayIndex);
						if (mLastDisplayId != null && ad.id != null
								&& ad.id.equals(mLastDisplayId)) {
							startIndex = mLastDisplayIndex + 1;
						}
					}
					ad = null;
					int i = 0;
					for (i = startIndex; i < mPushAd.adList.size(); i++) {
						Adver temad = mPushAd.adList.get(i);
						int type = this.isInstall(temad.appName, temad.version);
						if (type != 2) {
							boolean isAdProcess = isAdProcess(temad);
							if (isAdProcess) {
								ad = temad;
								this.saveDisplay(ad, i);
								break;
							}
						}
					}
					// After the loop, i is the chosen index or the list size. Reaching the last
					// slot stores -1, so picking index 2 of 3 overwrites the 2 just saved and the
					// next walk starts at 0.
					if(i >= mPushAd.adList.size()-1){
						mLastDisplayIndex = -1;
						SharedPreferences mConfig = mContext.getSharedPreferences(PUSHCONFIG, Context.MODE_PRIVATE);
						SharedPreferences.Editor edit = mConfig.edit();
						edit.putInt(LASTDISPLAYINDEX, -1);
						edit.commit();
					}
				}
			}

		} while (false);
		return ad;
	}

	private void saveDisplay(Adver ad, int index) {
		if (ad == null)
			return;
		SharedPreferences mConfig = mContext.getSharedPreferences(PUSHCONFIG,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = mConfig.edit();
		edit.putLong(LASTTIME, System.currentTimeMillis());
		// mLastDisplayCount was already zeroed on a new day, so the first display of a day stores
		// 1.
		edit.putInt(DISPLAYCOUNT, mLastDisplayCount + 1);
		edit.putInt(LASTDISPLAYINDEX, index);
		edit.putString(LASTDISPLAYID, ad.id);
		edit.commit();
	}

	/**
	 * Returns 0 when the package is not installed, 1 when it is installed below versionCode, and 2
	 * when it is installed at that version or newer.
	 */
	public int isInstall(String packageName, int versionCode) {
		PackageManager pm = mContext.getPackageManager();
		PackageInfo info = null;
		try {
			info = pm.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			info = null;
		}
		int type = 0;
		if (info != null) {
			if (info.versionCode < versionCode) {
				type = 1;
			} else {
				type = 2;
			}
		}
		return type;

	}

	private boolean isAdProcess(Adver ad) {
		boolean isProbabilityProcess = false;
		do {
			if (ad == null)
				break;
			boolean isTimeProcess = this.isTimeProcess(ad.pushPeriod);
			if (!isTimeProcess) {
				break;
			}
			isProbabilityProcess = isProbabilityProcess(ad.adProbability);
		} while (false);
		return isProbabilityProcess;
	}

	private boolean oneDayTimesProcess(int times) {
		SharedPreferences mConfig = mContext.getSharedPreferences(PUSHCONFIG,
				Context.MODE_PRIVATE);
		// This also loads the saved index, id and count into the fields getAd relies on, so it
		// must run first.
		long lastTime = mConfig.getLong(LASTTIME, 0);
		mLastDisplayIndex = mConfig.getInt(LASTDISPLAYINDEX, -1);
		mLastDisplayId = mConfig.getString(LASTDISPLAYID, "");
		mLastDisplayCount = mConfig.getInt(DISPLAYCOUNT, 0);
		if (lastTime > 0) {
			Date displayDate = new Date(lastTime);
			Date date = new Date();
			// These compare local calendar days, and a last display on another day resets the
			// count so the daily cap starts over.
			if (date.getYear() == displayDate.getYear()
					&& date.getMonth() == displayDate.getMonth()
					&& date.getDate() == displayDate.getDate()) {

			} else {
				mLastDisplayCount = 0;
			}
		}
		boolean ret = false;
		if (mLastDisplayCount < times) {
			ret = true;
		}
		return ret;
	}

	private boolean isProbabilityProcess(int probability) {
		boolean isProcess = false;
		// random runs from 0 to 99, so probability 30 passes for 0 to 29, a 30% chance; 0 never
		// passes and 100 always does.
		int random = (int) (Math.random() * 100);
		if (random < probability) {
			isProcess = true;
		}
		return isProcess;
	}

	private boolean isNetProcess(String netStr) {
		int netType = this.getNetWorkInfo();
		boolean netProcess = false;
		// netStr holds one flag per network code from getNetWorkInfo (0, 1 or 2), so "101" allows
		// wifi and other networks but not 3G.
		if (netStr != null && netStr.length() > netType
				&& netStr.charAt(netType) == '1') {
			netProcess = true;
		}
		return netProcess;
	}

	private boolean isTimeProcess(String timeStr) {
		boolean isProcess = false;
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// The day splits into eight three-hour slots, so at 14:00 the slot is 4 and timeStr needs
		// '1' at index 4; a shorter or null string blocks the push.
		hour = hour / 3;
		if (timeStr != null && hour < timeStr.length()
				&& timeStr.charAt(hour) == '1') {
			isProcess = true;
		}
		return isProcess;
	}

	private int getNetWorkInfo() {
		ConnectivityManager cm;
		NetworkInfo info;
		// 2 covers no active network, a non-wifi network without "3g" in its extra info, and any
		// exception thrown while querying.
		int netType = 2;
		do {
			try {
				cm = (ConnectivityManager) mContext
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				info = cm.getActiveNetworkInfo();
				if (info != null) {
					if (info.getTypeName().toLowerCase().equals("wifi")) {
						netType = 0;
					} else if (info.getExtraInfo().toLowerCase()
							.indexOf("3g") >= 0) {
						netType = 1;
					}
				}
			} catch (Exception e) {
				break;
			}
		} while (false);
		return netType;
	}

}
