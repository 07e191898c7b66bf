/*
 * Shows the launch screen while the app gets the current user and loads its local data, then opens
 * either the user guide or the home screen. onCreate reads channel and tracking ids from raw
 * resources, checks for a stored user file, sends a daily startup ping, asks the server for the
 * user, and starts a background thread that copies seed data and parses it. A one-second timer
 * animates five dots. After five ticks it falls back to the stored user file if no server answer
 * has arrived. Login waits for both the user and the parsed data; the hasParseData and canLogin
 * flags let whichever finishes second call logIn.
 */
package bobo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import bobo.engine.FileEngine;
import bobo.engine.HttpEngine;
import bobo.engine.RemoteResRefresh;
import bobo.entity.UserInfo;
import bobo.functionEngine.HomeEngine;
import bobo.res.FileResources;
import bobo.res.SResources;
import bobo.service.DownloadService;
import bobo.tools.UiUtils;
import bobo.xmlParsing.UserInfoXmlParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class Logo extends Activity {

	/**
	 * Drives the dot animation and the offline fallback; it is cancelled in logIn, in the exit
	 * button and in onDestroy so no ticks are posted after the screen closes.
	 */
	private final Timer timer = new Timer();

	private SharedPreferences preferences;
	private UserInfo m_finduser;
	private String m_username;
	private TimerTask task;
	private String filepath;
	private ImageView[] img_logo;
	private int imgNum;
	/**
	 * Set by managerUser: true when no user file is stored yet, so no offline fallback exists and
	 * a failed request must show the failure dialog.
	 */
	private boolean bnewUser = false;
	private int tickCount = 0;
	private static final int TIMESTEP = 102;

	private static final int FINDUSER = 100;
	private static final int CMDUPLOADLOCALTTID = 103;
	private static final int CMDUPLOADTTID = 104;
	private static final int CMDPARSEDATAFINISH = 105;
	private static final int DIALOG_FAIL = 1;
	private HomeEngine mEngine;
	private AlertDialog mFailDialog;

	/**
	 * hasParseData is set by the data thread when parsing ends; canLogin is set on the main thread
	 * when user info is ready but parsing is not done yet.
	 */
	private boolean hasParseData = false;
	private boolean canLogin = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logo);
		SResources.PHONE_IMEI = UiUtils.getIMEI(this);
		SResources.PHONE_IMSI = UiUtils.getIMSI(this);
		// The picture download queue runs from each launch until an exit sets isStop.
		RemoteResRefresh.isStop = false;
		new Thread(new RemoteResRefresh(this)).start();

		// Channel and tracking ids must be in SResources before sentTaoBaoTTID builds its URL from
		// SResources.TTID.
		getChannel();
		getTtid();
		initControl();
		sentTaoBaoTTID(0);
		// Must run before the timer and findUser, because both handler paths read filepath and
		// bnewUser.
		managerUser();

		// Each tick posts its running count so the handler can pick the lit dot and decide when to
		// use the fallback.
		task = new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = TIMESTEP;
				tickCount++;
				message.getData().putInt("times", tickCount);
				handler.sendMessage(message);
			}
		};
		// First tick after 200 ms, then one per second, so tick 6 arrives about 5.2 s after start.
		timer.schedule(task, 200, 1000);

		findUser();
		mEngine = new HomeEngine(this);
		((BoboApplication) getApplication()).setHomeEngine(mEngine);
		dataThread thread = new dataThread();
		thread.start();

	}

	private void initControl() {
		int[] img = { R.id.img_logo1, R.id.img_logo2, R.id.img_logo3,
				R.id.img_logo4, R.id.img_logo5 };

		imgNum = img.length;
		img_logo = new ImageView[imgNum];
		for (int i = 0; i < imgNum; i++)
			img_logo[i] = (ImageView) findViewById(img[i]);

	}

	/**
	 * Runs on the main thread and handles three message kinds: the find-user HTTP reply, timer
	 * ticks and the data-thread finish signal.
	 */
	Handler handler = new Handler() {
		@SuppressWarnings("static-access")
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == FINDUSER) {
				if (msg.getData().getBoolean("done")) {
					// The HTTP reply carries an object array whose second element is the raw
					// response body.
					byte[] data = (byte[]) ((Object[]) msg.obj)[1];
					InputStream is = new ByteArrayInputStream(data);
					try {
						UserInfoXmlParser xmlParser = new UserInfoXmlParser();
						m_finduser = xmlParser.getUserInfo(is);
						if (m_finduser != null) {
							String content = new String(data);
							// Saves the user block so a later launch without network can log in
							// from the file.
							storeUserInfo(content);
							if (hasParseData) {
								logIn();
							} else {
								canLogin = true;
							}

						} else {
							showDialog(DIALOG_FAIL);
						}
					} catch (Exception e) {
						e.printStackTrace();
						showDialog(DIALOG_FAIL);
					}

				} else if (msg.getData().getBoolean("wrongurl")) {
					// offline: fall back to the locally stored user info
					if (!bnewUser) {
						// Only used if no user has been loaded yet, so a tick fallback that
						// already ran is not repeated.
						if (m_finduser == null) {
							String fileContent = FileEngine.read(filepath);
							if (fileContent != null && fileContent.length() > 0) {
								InputStream in = new ByteArrayInputStream(
										fileContent.getBytes());
								UserInfoXmlParser xmlParser = new UserInfoXmlParser();
								m_finduser = xmlParser.getUserInfo(in);
								if (hasParseData) {
									logIn();
								} else {
									canLogin = true;
								}
							}
						}
					} else if (bnewUser) {
						showDialog(DIALOG_FAIL);
					}
				}
			} else if (msg.what == TIMESTEP) {
				int times = msg.getData().getInt("times");
				// Cycles 0 to 5: values 0 to 4 light one of the five dots, and 5 lights none,
				// giving a blank beat before the cycle restarts.
				int temptimes = times % 6;
				if (temptimes < 6 && temptimes >= 0)
					for (int j = 0; j < 5; j++) {
						if (j == temptimes)
							img_logo[j].setImageResource(R.drawable.circle_pressed);
						else
							img_logo[j].setImageResource(R.drawable.circle_default);
					}
				// From tick 6 on, a stored user is used even if the server has not answered.
				if (times > 5) {
					if (!bnewUser && m_finduser == null) {
						String fileContent = FileEngine.read(filepath);
						if (fileContent != null && fileContent.length() > 0) {
							InputStream in = new ByteArrayInputStream(
									fileContent.getBytes());
							UserInfoXmlParser xmlParser = new UserInfoXmlParser();
							m_finduser = xmlParser.getUserInfo(in);
							if (hasParseData) {
								logIn();
							} else {
								canLogin = true;
							}
						}
					}
				}
			} else if (msg.what == CMDPARSEDATAFINISH) {
				// Logs in only if user info came first; otherwise the user-info path will call
				// logIn itself, since hasParseData is now true.
				if (canLogin) {
					logIn();
				}
			}
		};
	};

	private void findUser() {
		String url = SResources.HOST_NAME + SResources.LINK_KEuLoginFindUserUrl;
		// The reply comes back to handler as a FINDUSER message with a done or wrongurl flag.
		HttpEngine.getHttpEngine().begineGet(url, FINDUSER, handler, this,
				false);
	}

	private void managerUser() {

		filepath = getFilesDir() + FileResources.FILE_USERINFO;
		if (FileEngine.isExist(filepath)) {
			bnewUser = false;
		} else {
			bnewUser = true;
		}
	}

	private void sentLocalTTID() {
		String url = "http://www.statlibrary.com/log.html";
		HttpEngine.getHttpEngine().begineGet(url, CMDUPLOADLOCALTTID, null,
				this, false, 0);
	}

	/**
	 * The last send time is stored in ttidconfig.dat; the startup ping goes out at most once per
	 * calendar day, and the time is written before sending so a failed request is not retried that
	 * day.
	 */
	private void sentTaoBaoTTID(int type) {
		String filepath = getFilesDir() + "/ttidconfig.dat";
		String str = FileEngine.read(filepath);
		long lastTime = UiUtils.str2long(str);
		if (!isSameDay(lastTime)) {
			FileEngine.write(filepath, System.currentTimeMillis() + "", false);
			String act = "startup";
			String url = "http://m.taobao.com/syscheck.htm?ttid="
					+ SResources.TTID + "&clt_act=" + act;
			HttpEngine.getHttpEngine().begineGet(url, CMDUPLOADTTID, null, this,
					false, 0);
		}
	}

	/**
	 * Same day means equal year, month and day-of-month in the device's local time zone.
	 */
	private boolean isSameDay(long last) {
		boolean ret = false;
		Date lastDate = new Date(last);
		Date date = new Date();
		if (lastDate != null && lastDate.getYear() == date.getYear()
				&& lastDate.getMonth() == date.getMonth()
				&& lastDate.getDate() == date.getDate()) {
			ret = true;
		}
		return ret;
	}

	private void logIn() {
		// logIn can be reached from the reply, a tick or the data-finish message; finish() at the
		// end makes later calls return here.
		if (isFinishing())
			return;
		SResources.userinfo = m_finduser;
		SResources.CurUserName = m_finduser.username;
		SResources.gender = m_finduser.gender;
		// Stored in whole seconds, e.g. 1700000000123 ms becomes "1700000000".
		SResources.systemTime = String
				.valueOf(System.currentTimeMillis() / 1000);
		m_username = m_finduser.username;
		String filepath = getFilesDir() + File.separator + m_username;
		FileEngine.createFolder(filepath);
		Intent serviceIntent = new Intent(Logo.this, DownloadService.class);
		startService(serviceIntent);
		isLocationChanged();
		// The guide writes isShow false when it closes, so only the first login after install
		// shows it.
		preferences = getSharedPreferences("Help", MODE_PRIVATE);
		boolean isShow = preferences.getBoolean("isShow", true);
		if (isShow) {
			Intent it = new Intent(Logo.this, NewUserGuideAct.class);
			startActivity(it);
		} else {
			Intent it = new Intent(Logo.this, Home.class);
			startActivity(it);
		}
		timer.cancel();
		finish();
	}

	private void isLocationChanged() {
		String filepath = getFilesDir() + File.separator + "locationId.dat";
		String oldId = FileEngine.read(filepath);
		Log.e("locationid", String.valueOf(oldId));
		Log.e("X_LOCATIONID", String.valueOf(SResources.LOCATIONCITYID));
		// Both ids must be present and equal to count as unchanged; a missing stored or current id
		// marks the location as changed.
		if (oldId != null && SResources.LOCATIONCITYID != null
				&& oldId.equals(SResources.LOCATIONCITYID)) {
			SResources.isLocationChanged = false;
		} else {
			SResources.isLocationChanged = true;
		}
		// Stores the current id for the next launch; if none is known, the stored id becomes the
		// current one.
		if (SResources.LOCATIONCITYID != null)
			FileEngine.write(filepath, SResources.LOCATIONCITYID, false);
		else
			SResources.LOCATIONCITYID = oldId;
	}

	private void storeUserInfo(String content) {
		// For a reply such as "<?xml?><user>..</user>", keeps "<user>.." and appends the closing
		// tag, since substring stops before endPos.
		int startPos = content.indexOf("<user>");
		int endPos = content.indexOf("</user>");
		if (startPos > 0 && endPos > startPos) {
			String userinfo = content.substring(startPos, endPos);
			userinfo += "</user>";
			FileEngine.write(filepath, userinfo, false);
		}
	}

	private void getChannel() {
		String channel = null;
		byte word_utf[] = new byte[512];
		try {

			InputStream is = getResources().openRawResource(R.raw.channel);
			int ch;
			int i = 0;

			// Reads at most 512 bytes; any extra content is ignored.
			for (; (ch = is.read()) != -1 && i < word_utf.length; i++) {
				word_utf[i] = (byte) ch;
			}

			int len = i;

			try {
				channel = new String(word_utf, 0, len);

			} catch (Exception e) {
				e.printStackTrace();
			}
			is.close();
		} catch (IOException ex) {
			System.out.println(ex);
		}

		if (channel != null) {
			int pos1 = channel.indexOf("[");
			int pos2 = channel.indexOf("]");
			// Takes the text between the first '[' and first ']', e.g. "x[12_3]" gives "12_3";
			// without both brackets the default "0_0" is used.
			if (pos1 >= 0 && pos2 >= 0) {
				channel = channel.substring(pos1 + 1, pos2);
			} else {
				channel = "0_0";
			}
		} else {
			channel = "0_0";
		}
		SResources.K_CHANNEL = channel;
	}

	private void getTtid() {
		String ttid = null;
		byte word_utf[] = new byte[512];
		try {

			InputStream is = getResources().openRawResource(R.raw.ttid);
			int ch;
			int i = 0;

			for (; (ch = is.read()) != -1 && i < word_utf.length; i++) {
				word_utf[i] = (byte) ch;
			}

			int len = i;

			try {
				ttid = new String(word_utf, 0, len);

			} catch (Exception e) {
				e.printStackTrace();
			}
			is.close();
		} catch (IOException ex) {
			System.out.println(ex);
		}

		// Same bracket rule as getChannel; a missing resource or missing brackets falls back to
		// the default id.
		if (ttid != null) {
			int pos1 = ttid.indexOf("[");
			int pos2 = ttid.indexOf("]");
			if (pos1 >= 0 && pos2 >= 0) {
				ttid = ttid.substring(pos1 + 1, pos2);
			} else {
				ttid = "TTID_PLACEHOLDER";
			}
		} else {
			ttid = "TTID_PLACEHOLDER";
		}
		SResources.TTID = ttid;
	}

	private void preLoadData() {
		String dataFolderPath = getFilesDir() + "/data";
		File dataFolder = new File(dataFolderPath);
		boolean isNeedInstall = false;
		// A data folder that is missing (list returns null) or empty triggers the copy; an
		// existing file leaves all seed files alone.
		if (dataFolder != null) {
			String[] fileList = dataFolder.list();
			if (fileList == null || fileList.length < 1) {
				isNeedInstall = true;
			}
		}
		if (isNeedInstall) {
			String preLoadFileName[] = new String[] { "business.dat", "ad.dat" };
			if (preLoadFileName != null && preLoadFileName.length >= 1) {
				for (int i = 0; i < preLoadFileName.length; i++) {
					try (InputStream in = getAssets().open(preLoadFileName[i])) {
						if (in != null) {
							String temFilePath = getFilesDir() + "/data"
									+ File.separator + preLoadFileName[i];
							File OutFile = new File(temFilePath);
							try (OutputStream out = new FileOutputStream(OutFile)) {
								byte[] buf = new byte[1024];
								int len;

								// Copies in 1 KB chunks until read returns no more bytes.
								while ((len = in.read(buf)) > 0) {
									out.write(buf, 0, len);
								}
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

	}

	/**
	 * Retry resets tickCount, so the five-tick wait for the local fallback starts over before the
	 * request is sent again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_FAIL:
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setTitle("网络有误")
					.setMessage("网络有误，请确认网络设置正确或稍后重试！").setIcon(R.drawable.icon);
			mFailDialog = ab.create();
			mFailDialog.setButton("重试",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							tickCount = 0;
							findUser();
						}
					});

			mFailDialog.setButton2("退出",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Stops the picture download queue started in onCreate before leaving
							// the app.
							RemoteResRefresh.isStop = true;
							dialog.dismiss();
							timer.cancel();
							Logo.this.finish();
						}
					});
			break;

		}
		return mFailDialog;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops tick messages if the activity is destroyed without going through logIn or exit.
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Copies seed data before parsing, then raises hasParseData and posts CMDPARSEDATAFINISH so
	 * the main thread can check canLogin.
	 */
	private class dataThread extends Thread {
		@Override
		public void run() {
			preLoadData();
			mEngine.parseBusiness();
			hasParseData = true;
			Message msg = Message.obtain();
			msg.what = CMDPARSEDATAFINISH;
			handler.sendMessage(msg);
		}
	}
}
