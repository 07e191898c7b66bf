/*
 * Runs a download queue as an Android service, with only one task transferring at a time, plus
 * deletion of queued and finished items and their files. Start intents carry extras that add a
 * url, switch a task between pause and continue, or delete one item or whole lists. onCreate loads
 * the downloading and downloaded lists from their databases and exposes them through the static
 * downlist groups, index 0 then index 1, which is why groupPos 0 and 1 select them. HttpEngine
 * reports progress to UIHandler, which records file info and updates progress. On completion it
 * moves the item to the downloaded list and starts the next waiting task through
 * setPositionDownloadStauts. Each list change is followed by a refresh broadcast and then the
 * database write.
 */
package bobo.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import bobo.activity.Download;
import bobo.activity.R;
import bobo.db.DBDownloaded;
import bobo.db.DBDownloading;
import bobo.engine.FileEngine;
import bobo.engine.HttpEngine;
import bobo.engine.RemoteResRefresh;
import bobo.entity.DownloadIntro;
import bobo.entity.DownloadedClient;
import bobo.functionEngine.HomeEngine;
import bobo.tools.UiUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 该service提供下载功能和相关文件的删除
 */
public class DownloadService extends Service{

	/**
	 * The message what value handed to HttpEngine with the handler; UIHandler reacts only to
	 * messages carrying it.
	 */
	public static final int MSGWHAT_DOWNLOAD = 6;
	public static final String ACTION = "msgDataChanged";
	/**
	 * Used instead of ACTION for exist results when the start request had isHome set.
	 */
	public static final String ACTION_HOME = "isExist";
	public static HomeEngine honeEngine;
	/**
	 * Filled in onCreate with the downloading group first and the downloaded group second; each
	 * group holds the service's own list object, so later list changes show through without
	 * rebuilding it.
	 */
	public static List<DownloadIntro> downlist;
	public static final int REFRESH_LOGO = 1;
	/** 
	 * 下载客户端logo时传给RemoteResRefresh的id
	 */
	private static final int FUNENGINE_DOWNLOAD_ID = 10 ;
	private List<DownloadedClient> downloadedList;
	private List<DownloadedClient> downloadingList;
	private DBDownloaded dbDownloaded;
	private DBDownloading dbDownloading;
	
	public String clientName;
	/**
	 * Task states kept on each DownloadedClient. PAUSE marks a task waiting to be picked, CONTINUE
	 * is set by a continue request or on destroy, RETRY follows a wrong url, and DOWNLOADING marks
	 * the active task.
	 */
	public int STATUS_PAUSE = 1;
	public int STATUS_CONTINUE = 2;
	public int STATUS_RETRY = 3;
	public int STATUS_DOWNLOADING = 4;
	
	private DownloadedClient downloadClient;
	/**
	 * Bytes reported by the latest progress message for the active task; copied into the item on
	 * continue, on destroy and on failure.
	 */
	public long finishedSize;
	private DownloadedClient retryDownload;
	
	/**
	 * 上一次刷新界面时的下载进度
	 */
	public float percent = 0;
	/**
	 * Fraction at which the list was last refreshed; progress only triggers a broadcast once
	 * percent exceeds it by more than 0.01, and it is reset to 0 whenever a task starts or
	 * completes.
	 */
	public float oldpercent = 0;
	/**
	 * Index in downloadingList of the active or most recently chosen task; UIHandler reads and
	 * writes the item at this index.
	 */
	private int position = 0;
	/**
	 * Notification id, incremented after each notification so a new one is added rather than
	 * replacing the previous one.
	 */
	private int count = 1;
	/**
	 * downloadFile starts a request only while this is true and clears it; each progress message
	 * sets it from the done flag.
	 */
	private boolean isDownload = true;
	private boolean isHomeActivity = false;
	private Handler handler = new UIHandler();
	private MyBinder mBinder = new MyBinder();
	private DownloadedClient deleteDownloaded;
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	/**
	 * getService is package-private, so only classes in bobo.service can reach the service object
	 * through this binder.
	 */
	public class MyBinder extends Binder{
		DownloadService getService(){
			return DownloadService.this;
		}
	}
	@Override
	public void onCreate() {
		super.onCreate();
		dbDownloaded = new DBDownloaded(this);
		dbDownloading = new DBDownloading(this);
		downlist = new ArrayList<DownloadIntro>();
		downloadedList = new ArrayList<DownloadedClient>();
		downloadingList = new ArrayList<DownloadedClient>();
		// Replaces the empty lists just created; these loaded lists are the objects the downlist
		// groups share.
		downloadedList = dbDownloaded.getDownloadedList();
		downloadingList = dbDownloading.getDownloadingList();
		DownloadIntro downing = new DownloadIntro();
		downing.downloadCate = "正在下载";
		downing.client = downloadingList;
		downlist.add(downing);
		
		DownloadIntro downed = new DownloadIntro();
		downed.downloadCate = "已下载";
		downed.client = downloadedList;
		downlist.add(downed);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.e("test", "onStart");
		String url;
		// A null intent or one without extras does nothing.
		Bundle bundle = intent == null ? null : intent.getExtras();
		if (bundle == null) {
			return;
		}
		url = bundle.getString("url");
		isHomeActivity = bundle.getBoolean("isHome");
		clientName = bundle.getString("clientName");
		String clientLogoUrl = bundle.getString("clientLogoUrl");
		boolean isChangeStatus = bundle.getBoolean("isChangeStatus");
		int status = bundle.getInt("status");
		int childPos = bundle.getInt("position");
		boolean isItemDownloading = bundle.getBoolean("isItemDownloading");
		boolean isDelete = bundle.getBoolean("delete");
		String deleteUrl = bundle.getString("deleteUrl");
		boolean isDeleteFile = bundle.getBoolean("isDeleteFile");
		int deleteGroupPosition = bundle.getInt("groupPos");
		int deleteChildPosition = bundle.getInt("childPos");
		boolean deleteAll = bundle.getBoolean("deleteAll");
		boolean isDeleteFileAll = bundle.getBoolean("isDeleteFileAll");
		boolean isDelDownloadingList = bundle.getBoolean("isDelDownloadingList");
		boolean isDelDownloadedList = bundle.getBoolean("isDelDownloadedList");
		if (isDelete) {
			deleteDownload(isDeleteFile, deleteUrl, deleteGroupPosition, deleteChildPosition);
		}
		if (url != null && url.length() > 0) {
			addTask(url, clientLogoUrl);
		}
		if (isChangeStatus) {
			changeStatus(status, childPos, isItemDownloading);
		}
		if (deleteAll) {
			deleteAll(isDeleteFileAll, isDelDownloadedList, isDelDownloadingList);
		}
	}
	
	/**
	 * Each selected list is cleared in memory and broadcast before its database table is wiped;
	 * files are removed only when isDeleteFileAll is set.
	 */
	public void deleteAll(boolean isDeleteFileAll, 
			boolean isDelDownloaded, boolean isDelDownloading) {
		if (isDelDownloaded) {
			if (isDeleteFileAll) {
				if (downloadedList != null && downloadedList.size() > 0) {
					for (DownloadedClient downloadedClient : downloadedList) {
						String saveFilePath = downloadedClient.saveFile;
						FileEngine.delFolder(saveFilePath);
					}
				}
			}
			downloadedList.clear();
			sendDownloadRefresh();
			dbDownloaded.deleteToAllDownloaded();
		}
		if (isDelDownloading) {
			// 序列号等于-1就没有正在下载的文件，同时下载列表没有文件也不执行
			if (position > -1 && downloadingList != null && downloadingList.size() > 0) {
				// Stops the active transfer before its item disappears from the list.
				HttpEngine.getHttpEngine().cancel(downloadingList.get(position).url);
			}
			if (isDeleteFileAll) {
				if (downloadingList != null && downloadingList.size() > 0) {
					for (DownloadedClient downloadClient: downloadingList) {
						// 如果是正在下载或者暂停状态，tempFile才有值
						String tempPath = downloadClient.tempFile;
						FileEngine.delFolder(tempPath);
					}
				}
			}
			// Resets the index because the list is now empty.
			position = 0;
			// 清空数据库当前所有的正在下载表数据
			downloadingList.clear();
			sendDownloadRefresh();
			dbDownloading.deleteToAllDownloading();
		}
	}
	
	/**
	 * Does nothing when deleteUrl is null or empty. groupPos 0 removes from the downloading list
	 * by index only; groupPos 1 removes from the downloaded list by index, or by url when childPos
	 * is negative.
	 */
	public void deleteDownload(boolean isDeleteFile, String deleteUrl, int groupPos, int childPos) {
		if (deleteUrl != null && deleteUrl.length() > 0) {
			DownloadedClient downloadingItem;
			if (groupPos == 0) {
				downloadingItem = downloadingList.get(childPos);
				if (downloadingItem.status == STATUS_DOWNLOADING) {
					// 如果删除的文件是正在下载的文件，需要先停止下载
					HttpEngine.getHttpEngine().cancel(downloadingItem.url);
				}
				downloadingList.remove(childPos);
				// Keeps position on the same task: deleting index 1 while position is 3 shifts the
				// active task to index 2, so position becomes 2.
				if (childPos < position) {
					position--;
				}
				sendDownloadRefresh();
				dbDownloading.deleteToDownloading(downloadingItem);
				if (isDeleteFile) {
					// 如果是正在下载或者暂停状态，tempFile才有值
					String tempPath = downloadingItem.tempFile;
					FileEngine.delFolder(tempPath);
				}
			}else if (groupPos == 1) {
				DownloadedClient downloadedItem = null;
				if (childPos < 0) {
					// 没有给出位置时按url查找已下载项
					for (DownloadedClient tempClient: downloadedList) {
						if (tempClient.url.equals(deleteUrl)) {
							downloadedItem = tempClient;
							// Breaking right after the removal avoids advancing the for-each
							// iterator over a modified list, which would throw
							// ConcurrentModificationException.
							downloadedList.remove(tempClient);
							break;
						}
					}
				} else {
					downloadedItem = downloadedList.get(childPos);
					downloadedList.remove(childPos);
				}
				sendDownloadRefresh();
				// downloadedItem stays null when no url matched, and then the database and file
				// steps are skipped.
				if (downloadedItem != null) {
					dbDownloaded.deleteToDownloaded(downloadedItem);
				}
				if (isDeleteFile && downloadedItem != null) {
					String delSaveFile = downloadedItem.saveFile;
					FileEngine.delFolder(delSaveFile);
				}
			}
		}
	}
	
	/**
	 * Sets the status of item childPos; for CONTINUE or PAUSE it then calls
	 * setPositionDownloadStauts, which may start the next waiting task, and finally stores the
	 * item in the database.
	 */
	public void changeStatus(int status, int childPos, boolean isItemDownloading) {
		// 改变当前暂停的状态
		downloadingList.get(childPos).status = status;
		sendDownloadRefresh();
		// 如果点击的按钮是继续
		if (status == STATUS_CONTINUE) {
			sendDownloadRefresh();
			// When the clicked item is the one transferring, its request is cancelled and
			// isDownload set true so a new request may start later.
			if (isItemDownloading) {
				// 实现可以继续下载这项暂停的任务的功能
				isDownload = true;
				HttpEngine.getHttpEngine().cancel(downloadingList.get(childPos).url);
				// 只记录当前正在下载项的finished值，其它值并未发生变化
				if (childPos == position) {
					downloadingList.get(childPos).downloadedSize = finishedSize;
					dbDownloading.updateToDownloadedSize(downloadingList.get(childPos));
					
					// Resets progress tracking so the next task's first comparison starts from
					// zero.
					oldpercent = 0;
					finishedSize = 0;
				}
			}
			setPositionDownloadStauts();
		}else if (status == STATUS_PAUSE) {
			// 当前点击的按钮是暂停
			// 修改本条任务的状态
			downloadingList.get(childPos).status = status;
			sendDownloadRefresh();
			setPositionDownloadStauts();
		}
		// 保存访问参数状态
		dbDownloading.updateToDownloading(downloadingList.get(childPos));
	}
	
	/**
	 * Checks the url against downloaded then downloading items and broadcasts one exist code: 1
	 * with the saved path when already downloaded, 0 when already queued, 2 when a new task is
	 * created.
	 */
	public void  addTask(String url, String clientLogoUrl) {
		boolean bUrl = false;
		String saveFileUrl = "";
		/* 从已下载列表中找到当前url，判断是否已经下载过 */
		if (downloadedList != null && downloadedList.size() > 0) {
			for (DownloadedClient clientU : downloadedList) {
				if (url.equals(clientU.url)) {
					bUrl = true;
					saveFileUrl = clientU.saveFile;
					break;
				}
			}
			if (bUrl) {
				sendDownloadIsExist(1, saveFileUrl);
			}
		}
		/* 从正在下载列表找到当前url,判断是否已经下载 */
		if (!bUrl) {
			if (downloadingList != null && downloadingList.size() > 0) {
				int m = 0;
				boolean isContinue = false;
				for (int i = 0; i < downloadingList.size(); i++) {
					if (url.equals(downloadingList.get(i).url)) {
						// A match in any state but RETRY counts as existing; a RETRY match is
						// dropped with its temp file, so the url is added again as a new task.
						if (downloadingList.get(i).status != STATUS_RETRY) {
							bUrl = true;
							if (downloadingList.get(i).status == STATUS_CONTINUE) {
								m = i;
								isContinue = true;
							}
							break;
						} else if (downloadingList.get(i).status == STATUS_RETRY) {
							dbDownloading.deleteToDownloading(downloadingList.get(i));
							/* 删除出错后的文件 */
							String tempPath = downloadingList.get(i).tempFile;
							FileEngine.delFolder(tempPath);
							downloadingList.remove(downloadingList.get(i));
						}
					}
				}
				if (bUrl) {
					/* 已暂停的同一任务重新排队下载 */
					if (isContinue) {
						// Changing CONTINUE to PAUSE makes the task a candidate for
						// setPositionDownloadStauts.
						downloadingList.get(m).status = STATUS_PAUSE;
						sendDownloadRefresh();
						setPositionDownloadStauts();
						dbDownloading.updateToDownloading(downloadingList.get(m));
					}
					sendDownloadIsExist(0, null);
				}
			}
		}
		/* 该下载任务不在已下载列表与正在下载列表添加该任务 */
		if (!bUrl) {
			sendDownloadIsExist(2, null);
			DownloadedClient client = new DownloadedClient();
			client.url = url;
			// 存储客户端logo地址
			if (clientLogoUrl != null && clientLogoUrl.length() > 0) {
				client.clientLogoUrl = clientLogoUrl;
			}
			if (clientName != null && clientName.length() > 0) {
				client.clientName = clientName;
			}else {
				client.clientName = FileEngine.getFileName(url, null);
			}
			client.downloadedSize = 0;
			client.fileLength = 0;
			client.saveFile = null;
			client.tempFile = null;
			/*使手机开启两次下载不会出现两个downloading的item  */
			boolean isDown = true;
			// The new task is DOWNLOADING only when no other item is; otherwise it waits as PAUSE.
			// Statuses [PAUSE, DOWNLOADING] give the new item PAUSE, and an empty list gives it
			// DOWNLOADING.
			if (downloadingList != null && downloadingList.size() > 0) {
				for (int i = 0; i < downloadingList.size(); i++) {
					if (downloadingList.get(i).status == STATUS_DOWNLOADING) {
						client.status = STATUS_PAUSE;
						isDown = false;
					}
				}
				if (isDown) {
					isDownload = true;
					oldpercent = 0;
					client.status = STATUS_DOWNLOADING;
				}
			} else {
				isDownload = true;
				oldpercent = 0;
				client.status = STATUS_DOWNLOADING;
			}
			// Appended at the end, so the wrap-around search in setPositionDownloadStauts reaches
			// it after earlier waiting tasks.
			downloadingList.add(client);
			sendDownloadRefresh();
			dbDownloading.saveToDownloading(client);
			downloadFile();
			if(clientLogoUrl != null){
				// Fetches the logo through RemoteResRefresh, tagged with REFRESH_LOGO and
				// FUNENGINE_DOWNLOAD_ID.
				RemoteResRefresh.installpic(clientLogoUrl, REFRESH_LOGO, this, FUNENGINE_DOWNLOAD_ID); 
			}
		}
	}
	
	/**
	 * 获取继续任务中已经下载的文件大小
	 * @param tempClient
	 * @return
	 */
	public long getDownloadedSize(DownloadedClient tempClient) {
		// Returns 0 when tempFile is null, blank or missing, or when reading fails; otherwise the
		// count available() reports on a fresh stream over the file.
		String filePath = tempClient.tempFile;
		long finished = 0;
		if (filePath != null && filePath.trim().length() > 0) {
			File file = new File(filePath);
			if (file.exists()) {
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(file);
					finished = fis.available();
					fis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return finished;
	}
	
	/**
	 * Sets position to the last DOWNLOADING index, leaving it unchanged when none exists. Only
	 * while isDownload is true does it clear the flag and request that url with both trailing
	 * arguments 0, where resumes pass the stored size.
	 */
	public void downloadFile(){
		if (downloadingList != null && downloadingList.size() > 0) {
			for (int i = 0; i < downloadingList.size(); i++) {
				if (downloadingList.get(i).status == STATUS_DOWNLOADING) {
					position = i;
				}
			}
		}
		if (isDownload) {
			isDownload = false;
			HttpEngine.getHttpEngine().begineDownloadGet(downloadingList.get(position).url, MSGWHAT_DOWNLOAD, handler, this, 0, 0);
		}
	}
	/**
	 * 设置下一任务状态为正在下载
	 */
	public void setPositionDownloadStauts() {
		// Does nothing while any item is DOWNLOADING. Otherwise it searches for a PAUSE item from
		// position to the end, then from 0 up to position, marks the first one found DOWNLOADING,
		// saves it and resumes it from its temp file size. For statuses [PAUSE, CONTINUE, PAUSE]
		// with position 1 it picks index 2; with only index 0 PAUSE it wraps to 0.
		if (downloadingList != null && downloadingList.size() > 0) {
			boolean isDown = false;
			for (int i = 0; i < downloadingList.size(); i++) {
				if (downloadingList.get(i).status == STATUS_DOWNLOADING) {
					isDown = true;
					break;
				}
			}
			if (!isDown) {
				boolean isPause = false;
				/* 先从当前位置往后找暂停的任务 */
				for (int i = position; i < downloadingList.size(); i++) {
					if (downloadingList.get(i).status == STATUS_PAUSE) {
						DownloadedClient tempClient = downloadingList.get(i);
						tempClient.status = STATUS_DOWNLOADING;
						downloadingList.set(i, tempClient);
						dbDownloading.updateToDownloading(tempClient);
						isPause = true;
						position = i;
						break;
					}
				}
				if (isPause) {
					oldpercent = 0;
					Log.e("bobo", "isExistTask position = " + position);
					long finished = getDownloadedSize(downloadingList.get(position));
					HttpEngine.getHttpEngine().
						begineDownloadGet(downloadingList.get(position).url, 
							MSGWHAT_DOWNLOAD, handler, this,
							finished, finished);
					return;
				} else {
					int temp = position;
					position = 0;
					boolean isExistTask = false;
					for(int i = 0; i < temp; i++) {
						if (downloadingList.get(i).status == STATUS_PAUSE) {
							DownloadedClient tempClient = downloadingList.get(i);
							tempClient.status = STATUS_DOWNLOADING;
							downloadingList.set(i, tempClient);
							dbDownloading.updateToDownloading(tempClient);
							position = i;
							isExistTask = true;
							break;
						}
					}
					if (isExistTask) {
							long finished = getDownloadedSize(downloadingList.get(position));
							HttpEngine.getHttpEngine().
								begineDownloadGet(downloadingList.get(position).url, 
										MSGWHAT_DOWNLOAD, handler, this,
										finished, finished);
							return;
					}
				}
				// No task is waiting: the flag and index are reset so the next addTask can start a
				// request at once.
				isDownload = true;
				position = 0;
			}
		}
	}
	
	/**
	 * Orders downloaded items newest first by their time value, the completion time in seconds
	 * written by UIHandler.
	 */
	public void sortDownloadedList() {
		if (downloadedList != null && downloadedList.size() > 0) {
			Collections.sort(downloadedList,new Comparator<Object>() {
				public int compare(Object object1, Object object2) {
					int intDate1 = UiUtils.str2int(((DownloadedClient)object1).time);
					int intDate2 = UiUtils.str2int(((DownloadedClient)object2).time);
					// Subtracting the first from the second gives descending order: times 100 and
					// 200 put the 200 item first.
					return intDate2 - intDate1;
				}
			});
		}
	}
	
	/**
	 * Tells listeners under ACTION that the lists changed.
	 */
	public void sendDownloadRefresh() {
		Intent intentRefresh = new Intent();
		Bundle bundleRefresh = new Bundle();
		bundleRefresh.putBoolean("isRefresh", true);
		intentRefresh.putExtras(bundleRefresh);
		intentRefresh.setAction(ACTION);
		sendBroadcast(intentRefresh);
	}
	
	/**
	 * Reads retryDownload, so UIHandler sets it before calling; tapping the notification opens the
	 * Download activity.
	 */
	public void sendReTryToNotificationBar() {
		// 从状态栏通知下载失败
		String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
        int icon = R.drawable.icon;
        CharSequence tickerText =retryDownload.clientName +"下载失败";
        long when = System.currentTimeMillis();
        Notification notification = new Notification(icon, tickerText, when);
        Context context = getApplicationContext();
        CharSequence contentTitle = retryDownload.clientName;
        CharSequence contentText = "下载失败，点击重新下载";
        Intent notificationIntent = new Intent(this, Download.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        /* 使通知栏消息点击后自动消失 */
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(count, notification);
        count ++;
	}
	
	/**
	 * Reads deleteDownloaded, so it must run before UIHandler clears that field. Tapping views the
	 * saved file with a MIME type from UiUtils; by then the handler has already moved the temp
	 * file there.
	 */
	public void sendMsgToNotificationBar() {
		File f = new File(deleteDownloaded.saveFile);
		String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
        int icon = R.drawable.icon;
        CharSequence tickerText =deleteDownloaded.clientName +"下载完毕";
        long when = System.currentTimeMillis();
        Notification notification = new Notification(icon, tickerText, when);
        Context context = getApplicationContext();
        CharSequence contentTitle = deleteDownloaded.clientName;
        CharSequence contentText = "下载完成，点击安装";
        Intent notificationIntent = new Intent();
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.setAction(Intent.ACTION_VIEW);
        String type = UiUtils.getMIMEType(f);
        notificationIntent.setDataAndType(Uri.fromFile(f), type);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        /* 使通知栏消息点击后自动消失 */
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(count, notification);
        count++;
	}
	
	/**
	 * Carries the addTask code and, for code 1, the saved path; the action depends on
	 * isHomeActivity.
	 */
	public void sendDownloadIsExist(int number, String saveFile) {
		Intent intentRefresh = new Intent();
		Bundle bundleRefresh = new Bundle();
		bundleRefresh.putBoolean("isExists" , true);
		bundleRefresh.putString("saveFile", saveFile);
		bundleRefresh.putInt("id", number);
		intentRefresh.putExtras(bundleRefresh);
		if (isHomeActivity) {
			intentRefresh.setAction(ACTION_HOME);
		}else {
			intentRefresh.setAction(ACTION);
		}
		sendBroadcast(intentRefresh);
	}

	@Override
	public void onDestroy() {
		// 停止当前下载并保存已下载的大小，下次可继续
		if (position > -1 && downloadingList != null && downloadingList.size() > 0
				&& downloadingList.get(position).status == STATUS_DOWNLOADING) {
			HttpEngine.getHttpEngine().cancel(downloadingList.get(position).url);
			downloadingList.get(position).downloadedSize = finishedSize;
			// The item is stored as CONTINUE with its byte count, so a later addTask for the same
			// url re-queues it as PAUSE.
			downloadingList.get(position).status = STATUS_CONTINUE;
			dbDownloading.updateToDownloadedSize(downloadingList.get(position));
		}
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	private final class UIHandler extends Handler {  
        /**
         * The done flag goes to isDownload. The first message stores paths, length and url on the
         * task at position, and later messages update progress. A done message after progress of
         * exactly 1.0 completes the task, and wrongurl marks it RETRY.
         */
        public void handleMessage(Message msg) {  
            switch (msg.what) {
				case MSGWHAT_DOWNLOAD:
					isDownload = msg.getData().getBoolean("done");
					/* 首次回调时记录下载文件的信息 */ 
					if (msg.getData().getBoolean("first")) {
						long length = msg.getData().getLong("length");
						String tempFile = msg.getData().getString("tempfile");
						String saveFile = msg.getData().getString("savefile");
						String url = msg.getData().getString("URL");
						// Relies on position still indexing the task whose request produced this
						// message.
						downloadClient = downloadingList.get(position);
						downloadClient.tempFile = tempFile;
						downloadClient.saveFile = saveFile;
						downloadClient.fileLength = length;
						downloadClient.url = url;
						downloadingList.set(position, downloadClient);
						sendDownloadRefresh();
						dbDownloading.updateToDownloadingClient(downloadClient);
					}
					if (!isDownload) {
						percent = msg.getData().getFloat("percent");
						finishedSize = msg.getData().getLong("finishedSize");
						float dataLength = msg.getData().getFloat("length");
						/* 进度变化超过1%才刷新界面 */
						if ( percent - oldpercent > 0.01) {
							oldpercent = percent;
							if (position > -1&&position<downloadingList.size()) {
							downloadingList.get(position).percent = (int)(percent*100);
							downloadingList.get(position).downloadedSize = finishedSize;
							sendDownloadRefresh();
							}
						}
					}else if (isDownload) {
						// percent still holds the last progress value, since done messages don't
						// update it; completion needs it to be exactly 1.0, so a done message
						// after lower progress leaves the item in place.
						if (percent == 1.0) {
							deleteDownloaded = downloadingList.get(position);
							/* 先保存下载文件的地址，下载完成后移动文件并删除缓存文件 */
							String tempDownFile = downloadingList.get(position).tempFile;
							String saveDownFile = downloadingList.get(position).saveFile;
							Calendar c = Calendar.getInstance();
							// Seconds since the epoch, stored as text for sortDownloadedList.
							long curTime = c.getTimeInMillis() / 1000;
							deleteDownloaded.time = curTime + "";
							downloadingList.remove(deleteDownloaded);
							downloadedList.add(deleteDownloaded);
							sortDownloadedList();
							sendDownloadRefresh();
							sendMsgToNotificationBar();
							oldpercent = 0;
							// The finished item is already removed from the list, so the search
							// for the next task cannot pick it.
							setPositionDownloadStauts();
							dbDownloading.deleteToDownloading(deleteDownloaded);
							dbDownloaded.saveToDownloaded(deleteDownloaded);
							if (tempDownFile != null && tempDownFile.length() > 0
									&& saveDownFile != null && saveDownFile.length() > 0) {
								try {
									// Moves the temp file to the save path and removes the temp
									// file; a failure is only printed and the item stays in the
									// downloaded list.
									FileEngine.moveFile1(tempDownFile, saveDownFile);
									FileEngine.delete(tempDownFile);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							deleteDownloaded = null;
							
						}
					}else {
						finishedSize = 0;
						percent = 0;
					}
					// The failed task is marked RETRY and its size saved, and a later addTask for
					// the same url discards it and starts anew.
					if (msg.getData().getBoolean("wrongurl")) {
							retryDownload = downloadingList.get(position);
							downloadingList.get(position).status = STATUS_RETRY;
							sendDownloadRefresh();
							sendReTryToNotificationBar();
							downloadingList.get(position).downloadedSize = finishedSize;
							dbDownloading.updateToDownloading(retryDownload);
							dbDownloading.updateToDownloadedSize(retryDownload);
						}
					break;
				
            }  
        }  
    }  
}
