/*
 * Shows the download list held by DownloadService as an always-expanded two-group list and turns
 * taps into commands for that service. Group 0 holds active tasks and group 1 finished ones. Each
 * action (new download, pause or continue, delete, clear all, restart) is sent to DownloadService
 * as a startService intent whose extras choose the operation. The service answers through a
 * broadcast on DownloadService.ACTION; the receiver registered in onCreate relays it to the
 * handler, which redraws the adapter. Long-press and dialog callbacks share the position, url and
 * checkbox fields, so a dialog always acts on the row most recently chosen.
 */
package bobo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import bobo.adapter.DownloadAdapter;
import bobo.control.MBottomBar;
import bobo.entity.DownloadIntro;
import bobo.entity.DownloadedClient;
import bobo.service.DownloadService;
import bobo.tools.UiUtils;

import java.io.File;
import java.util.List;

public class Download extends Activity implements View.OnClickListener {
	private Button btn_back, btn_empty;
	private ExpandableListView expandList;
	private DownloadAdapter adapter;
	/**
	 * Set from the static DownloadService.downlist, so the adapter reads the service's own list
	 * and needs only notifyDataSetChanged to show its changes; index 0 is the downloading group
	 * and index 1 the downloaded group.
	 */
	private List<DownloadIntro> downlist;
	private UpdateReceiver mReceiver;
	private String url, clientLogoUrl = "";
	private String clientUrl = "", clientName = "";
	private int groupPos, childPos;
	/**
	 * Status codes shared with DownloadService; a tap on an active row maps the current code to
	 * the one sent back (see onChildClick).
	 */
	public final static int STATUS_PAUSE = 1, STATUS_CONTINUE = 2, STATUS_RETRY = 3, STATUS_DOWNLOADING = 4;
	/**
	 * Ids for showDialog; onCreateDialog builds each dialog only the first time its id is shown,
	 * so the listeners read fields at click time rather than capturing values.
	 */
	private static final int DIALOG_RESTART_DOWNLOAD = 1, DIALOG_ONCLICK_DOWNLOADED = 2, DIALOG_ONCLICK_DOWNLOADING = 3;
	private CheckBox chexkBox;
	private boolean isDeleteFile = false, isDeleteFileAll = false;
	/**
	 * Url of a finished task whose file is gone; set before DIALOG_RESTART_DOWNLOAD is shown and
	 * read when its button is pressed.
	 */
	private String reStartUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download);
		initControl();

		// Extras are optional: opening the screen without them only lists existing tasks, and a
		// missing key leaves url or clientLogoUrl null.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			url = bundle.getString("url");
			clientLogoUrl = bundle.getString("clientLogoUrl");
		}
		// A non-empty url means the caller wants a new download, so the service is told to start
		// it before the list is bound.
		if (url != null && url.length() > 0) {
			Intent intent = new Intent();
			intent.putExtra("url", url);
			intent.putExtra("clientLogoUrl", clientLogoUrl);
			intent.setClass(this, DownloadService.class);
			startService(intent);
		}

		// The receiver is registered before the adapter exists; a refresh broadcast arriving in
		// between still works because the handler runs on this thread after onCreate returns.
		bindObserver();
		downlist = DownloadService.downlist;
		initData();

	}

	/**
	 * Unregisters the receiver registered in bindObserver; called from onDestroy so each
	 * registration is paired with one removal.
	 */
	public void unBindService() {
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
	}

	private void bindObserver() {
		mReceiver = new UpdateReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(DownloadService.ACTION);
		registerReceiver(mReceiver, filter);
	}

	/**
	 * Listens for DownloadService.ACTION; only an "isRefresh" of true causes a redraw.
	 */
	public class UpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts without extras, or with isRefresh false, are ignored; the redraw is
			// passed to the handler as message 1.
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				boolean isRefresh = bundle.getBoolean("isRefresh");
				boolean isExists = bundle.getBoolean("isExists");
				int id = bundle.getInt("id");
				if (isRefresh) {
					handler.sendEmptyMessage(1);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == btn_back) {
			finish();
		} else if (v == btn_empty) {
			LayoutInflater factory = LayoutInflater.from(this);
			// The clear-all dialog has three checkboxes: delete files on disk, clear the
			// downloading group, clear the downloaded group.
			final View layout = factory.inflate(R.layout.mydialog_clear, null);
			chexkBox = (CheckBox) layout.findViewById(R.id.chexkbox);
			final CheckBox check_downloading = (CheckBox) layout.findViewById(R.id.chexkbox_downloading);
			final CheckBox check_downloaded = (CheckBox) layout.findViewById(R.id.chexkbox_downloaded);
			TextView txt_info = (TextView) layout.findViewById(R.id.txt_info);
			txt_info.setText(R.string.delete_all);
			new AlertDialog.Builder(this).setTitle("提示").setView(layout).setPositiveButton("清空", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (chexkBox.isChecked()) {
						isDeleteFileAll = true;
					} else {
						isDeleteFileAll = false;
					}
					boolean isDelDownloadingList = false;
					if (check_downloading.isChecked()) {
						isDelDownloadingList = true;
					}
					boolean isDelDownloadedList = false;
					if (check_downloaded.isChecked()) {
						isDelDownloadedList = true;
					}

					// One intent with deleteAll true carries all three choices; the service
					// decides what to remove from these flags.
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putBoolean("deleteAll", true);
					bundle.putBoolean("isDeleteFileAll", isDeleteFileAll);
					bundle.putBoolean("isDelDownloadingList", isDelDownloadingList);
					bundle.putBoolean("isDelDownloadedList", isDelDownloadedList);
					intent.putExtras(bundle);
					intent.setClass(Download.this, DownloadService.class);
					startService(intent);
				}
			}).setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

				}
			}).create().show();
		}
	}

	/**
	 * Tags the bottom bar as belonging to the MORE section and wires the back and clear-all
	 * buttons to onClick.
	 */
	private void initControl() {
		MBottomBar mb = (MBottomBar) findViewById(R.id.mb);
		if(mb != null) {
			mb.setParent(MBottomBar.MORE, true);
		}
		
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_empty = (Button) findViewById(R.id.btn_empty);
		expandList = (ExpandableListView) findViewById(R.id.expandList);

		btn_back.setOnClickListener(this);
		btn_empty.setOnClickListener(this);
	}

	private void initData() {
		adapter = new DownloadAdapter(this);
		adapter.setDownloadList(downlist);
		expandList.setAdapter(adapter);

		// Every group is expanded once at setup so both downloading and downloaded rows are
		// visible without a tap.
		int groupCount = adapter.getGroupCount();
		for (int i = 0; i < groupCount; i++) {
			expandList.expandGroup(i);
		}

		// 设置子项目单击事件
		expandList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				DownloadedClient downloadClient = downlist.get(groupPosition).client.get(childPosition);
				if (groupPosition == 0) {
					boolean isItemDownloading = false;
					int changeStatus = 0; // 改变的状态
					// Example: a row with status 4 (downloading) sends status 2 with
					// isItemDownloading true; status 1 sends 2 with false; status 2 or 3 sends 1;
					// any other status sends 0.
					if (downloadClient.status == STATUS_DOWNLOADING) {
						changeStatus = STATUS_CONTINUE;
						isItemDownloading = true;
					} else if (downloadClient.status == STATUS_PAUSE) {
						changeStatus = STATUS_CONTINUE;
						isItemDownloading = false;
					} else if (downloadClient.status == STATUS_CONTINUE || downloadClient.status == STATUS_RETRY) {
						changeStatus = STATUS_PAUSE;
					}

					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putBoolean("isChangeStatus", true);
					bundle.putBoolean("isItemDownloading", isItemDownloading);
					// Only the child index is sent, so the service resolves it against group 0 of
					// the same list.
					bundle.putInt("position", childPosition);
					bundle.putInt("status", changeStatus);
					intent.putExtras(bundle);
					intent.setClass(Download.this, DownloadService.class);
					startService(intent);

				} else if (groupPosition == 1) {
					// A finished task is opened from its saved path; if the file was removed, the
					// user is offered a fresh download from the stored url instead.
					String filePath = downloadClient.saveFile;
					reStartUrl = downloadClient.url;
					File f = new File(filePath);
					if (!f.exists()) {
						showDialog(DIALOG_RESTART_DOWNLOAD);
					} else {
						UiUtils.openFile(f, Download.this);
					}
				}

				// Returning false leaves the click to the list's default handling.
				return false;
			}
		});

		expandList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View view, int arg2,	long arg3) {
				// The adapter stores the group and child index on each row view; these fields are
				// later read by the delete dialogs.
				childPos = (Integer) view.getTag(R.id.tag_download_child);
				groupPos = (Integer) view.getTag(R.id.tag_download_group);
				// A child index of -1 is skipped, so only rows tagged with a real child index open
				// a delete prompt.
				if (childPos != -1) {
					DownloadedClient client = downlist.get(groupPos).client.get(childPos);
					clientUrl = client.url;
					clientName = client.clientName;
					// Active tasks use the cached DIALOG_ONCLICK_DOWNLOADING dialog; finished
					// tasks get a new dialog each time that names the task.
					if (groupPos == 0) {
						showDialog(DIALOG_ONCLICK_DOWNLOADING);
					} else if (groupPos == 1) {
						LayoutInflater factory = getLayoutInflater();
						final View layout = factory.inflate(R.layout.mydialog_download, null);
						chexkBox = (CheckBox) layout.findViewById(R.id.chexkbox);
						TextView txt_info = (TextView) layout.findViewById(R.id.txt_info);
						Log.e("bobo", "childPos = " + childPos);
						Log.e("bobo", "groupPos = " + groupPos);
						txt_info.setText("是否要删除任务\"" + client.clientName + "\"");

						// The confirm button sends delete with the chosen group, child and url,
						// plus whether the file on disk should also go.
						new AlertDialog.Builder(Download.this).setTitle("提示").setView(layout).setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (chexkBox.isChecked()) {
									isDeleteFile = true;
								} else {
									isDeleteFile = false;
								}
								Intent intent = new Intent();
								Bundle bundle = new Bundle();
								bundle.putBoolean("delete", true);
								bundle.putInt("groupPos", groupPos);
								bundle.putInt("childPos", childPos);
								bundle.putString("deleteUrl", clientUrl);
								bundle.putBoolean("isDeleteFile", isDeleteFile);
								intent.putExtras(bundle);
								intent.setClass(Download.this, DownloadService.class);
								startService(intent);
							}
						}).setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {

							}
						}).create().show();
					}
				}
				// Returning true consumes the long press so no click follows it.
				return true;
			}
		});
	}

	/**
	 * Created on the activity's thread, so adapter updates asked for by the receiver run on the UI
	 * thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				adapter.notifyDataSetChanged();
				break;
			}
		}

	};

	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Built once, but reStartUrl is read when the button is pressed, so it restarts whichever
		// task was tapped last.
		case DIALOG_RESTART_DOWNLOAD:
			dialog = new AlertDialog.Builder(Download.this).setTitle("提示").setMessage("该文件不存在，请从新下载").setPositiveButton("下载", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (reStartUrl != null && reStartUrl.length() > 0) {
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("url", reStartUrl);
						// The intent combines a new download of reStartUrl with a delete of the
						// old entry in group 1, found by url since childPos is -1, keeping the
						// file on disk.
						bundle.putBoolean("delete", true);
						bundle.putInt("groupPos", 1);
						bundle.putInt("childPos", -1);
						bundle.putString("deleteUrl", reStartUrl);
						bundle.putBoolean("isDeleteFile", false);
						intent.putExtras(bundle);
						intent.setClass(Download.this, DownloadService.class);
						startService(intent);
					}
				}
			}).setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

				}
			}).create();
			break;
		// Builds its message from the current groupPos and childPos, and those are read only on
		// the first showDialog for this id.
		case DIALOG_ONCLICK_DOWNLOADED:
			LayoutInflater factory = getLayoutInflater();
			final View layout = factory.inflate(R.layout.mydialog_download, null);
			chexkBox = (CheckBox) layout.findViewById(R.id.chexkbox);
			TextView txt_info = (TextView) layout.findViewById(R.id.txt_info);
			DownloadedClient client = downlist.get(groupPos).client.get(childPos);
			txt_info.setText("是否要删除任务\"" + client.clientName + "\"");
			dialog = new AlertDialog.Builder(Download.this).setTitle("提示").setView(layout).setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (chexkBox.isChecked()) {
						isDeleteFile = true;
					} else {
						isDeleteFile = false;
					}
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putBoolean("delete", true);
					bundle.putInt("groupPos", groupPos);
					bundle.putInt("childPos", childPos);
					bundle.putString("deleteUrl", clientUrl);
					bundle.putBoolean("isDeleteFile", isDeleteFile);
					intent.putExtras(bundle);
					intent.setClass(Download.this, DownloadService.class);
					startService(intent);
				}
			}).setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).create();
			break;
		// Has no task name in its message, so the single cached instance fits any row; the
		// positive button reads groupPos, childPos and clientUrl as set by the latest long press.
		case DIALOG_ONCLICK_DOWNLOADING:
			LayoutInflater factory01 = LayoutInflater.from(this);
			final View layout01 = factory01.inflate(R.layout.mydialog_download, null);
			final CheckBox chexkBox01 = (CheckBox) layout01.findViewById(R.id.chexkbox);
			dialog = new AlertDialog.Builder(Download.this).setTitle("提示").setView(layout01).setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (chexkBox01.isChecked()) {
						isDeleteFile = true;
					} else {
						isDeleteFile = false;
					}
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putBoolean("delete", true);
					bundle.putInt("groupPos", groupPos);
					bundle.putInt("childPos", childPos);
					bundle.putString("deleteUrl", clientUrl);
					bundle.putBoolean("isDeleteFile", isDeleteFile);
					intent.putExtras(bundle);
					intent.setClass(Download.this, DownloadService.class);
					startService(intent);
				}
			}).setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

				}
			}).create();
			break;
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the broadcast receiver so the destroyed activity gets no more refresh messages.
		unBindService();
	}
}
