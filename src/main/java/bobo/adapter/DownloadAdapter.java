/*
 * Binds a two-group download list to an expandable list view: group 0 holds active downloads and
 * group 1 holds finished files, and each group's rows come from its DownloadIntro's client list.
 * The list is handed over through setDownloadList and read live by every getter, so it must be set
 * before anything asks for a group. Row binding shows each entry's state, and the row button
 * either sends a status change to DownloadService or opens the saved file. A finished file that is
 * missing from disk can be re-requested through a dialog.
 */
package bobo.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import bobo.activity.R;
import bobo.engine.RemoteResRefresh;
import bobo.entity.DownloadIntro;
import bobo.entity.DownloadedClient;
import bobo.service.DownloadService;
import bobo.tools.UiUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class DownloadAdapter extends BaseExpandableListAdapter{

	private Context mContext;
	
	/**
	 * Index 0 is the active-download group and index 1 the finished group; it stays null until
	 * setDownloadList is called.
	 */
	private List<DownloadIntro> downloadList;
	
	/**
	 * These values are held in DownloadedClient.status; getChildView uses them to pick the icon,
	 * progress bar and button, and the click handler uses them to pick the next state.
	 */
	public static final int STATUS_PAUSE=1;//等待下载
	public static final int STATUS_CONTINUE=2;//继续下载
	public static final int STATUS_RETRY=3;//重试下载
	public static final int STATUS_DOWNLOADING=4;//正在下载
	
	public DownloadAdapter(Context context){
		mContext=context;
	}
	
	/**
	 * Keeps the caller's list object itself rather than a copy, so the getters see its current
	 * contents.
	 */
	public void setDownloadList(List<DownloadIntro> downloadList){
		this.downloadList=downloadList;
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Returns null for a null or empty list or a negative group; childPosition is passed
		// straight to the client list.
		if(downloadList==null || downloadList.size()<1 
				|| (groupPosition>getGroupCount())
				|| groupPosition<0){
			return null;
		}else{
			return downloadList.get(groupPosition).client.get(childPosition);
		}
	}
	
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Positions double as ids, which fits hasStableIds returning false.
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A null or empty client list counts as zero children, so such a group expands to nothing.
		return downloadList.get(groupPosition).client!=null && downloadList.get(groupPosition).client.size()>0
				?downloadList.get(groupPosition).client.size():0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		// Unlike getGroupCount, this expects downloadList to be non-null.
		return downloadList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return downloadList!=null && downloadList.size()>0?downloadList.size():0;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		// Rows are recycled, so each branch below has to reset every visibility and drawable that
		// a previous row may have changed.
		if(convertView==null){
			LayoutInflater factory = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView=factory.inflate(R.layout.item_child_download, null);
		}
		
		ImageView img_icon=(ImageView)convertView.findViewById(R.id.img_icon);
		ImageView img_status=(ImageView)convertView.findViewById(R.id.img_status);
		TextView txt_name=(TextView)convertView.findViewById(R.id.txt_name);
		LinearLayout lin_progressbar=(LinearLayout)convertView.findViewById(R.id.lin_progressbar);
		ProgressBar progressbar_downloading=(ProgressBar)convertView.findViewById(R.id.progressbar_downloading);
		ProgressBar progressbar_continue=(ProgressBar)convertView.findViewById(R.id.progressbar_continue);
		ProgressBar progressbar_retry=(ProgressBar)convertView.findViewById(R.id.progressbar_retry);
		TextView txt_info=(TextView)convertView.findViewById(R.id.txt_info);
		TextView txt_status=(TextView)convertView.findViewById(R.id.txt_status);
		final Button btn_status=(Button)convertView.findViewById(R.id.btn_status);
		
		UiUtils.adjustImageView(mContext,img_icon,4,0);
		
		// An out-of-range child gets the recycled view back unchanged, without tags or a fresh
		// listener.
		if(childPosition<0 ||
				childPosition>=downloadList.get(groupPosition).client.size()){
			return convertView;
		}
		// The positions are stored as tags, and the click listener reads them back from the button
		// when it is clicked.
		convertView.setTag(R.id.tag_download_child, childPosition);
		convertView.setTag(R.id.tag_download_group, groupPosition);
		
		btn_status.setTag(R.id.tag_download_child, childPosition);
		btn_status.setTag(R.id.tag_download_group, groupPosition);
		
		DownloadIntro intro=downloadList.get(groupPosition);
		DownloadedClient client=intro.client.get(childPosition);
		
		txt_name.setText(client.clientName);
		 
		// The logo is drawn only when it is already present locally; otherwise, and after a printed
		// read failure, the row shows the default icon.
		img_icon.setImageResource(R.drawable.icon_default);
		if(client.clientLogoUrl!=null && RemoteResRefresh.exists(client.clientLogoUrl)){
			try {
				img_icon.setImageBitmap(RemoteResRefresh.getpic(client.clientLogoUrl));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		
		if(groupPosition==0){//正在下载的group
			lin_progressbar.setVisibility(View.VISIBLE);
			txt_status.setVisibility(View.VISIBLE);
			
			long downloadSize=client.downloadedSize;
			long fileLength=client.fileLength;
			// Percent is a truncated ratio: 512 of 2048 bytes gives 0.25 and so 25. An unknown or
			// zero fileLength leaves it at 0 and avoids dividing by zero.
			int finishPercent=0;
			if(fileLength>0){
				float mPercent=downloadSize/(float)fileLength;
				finishPercent=(int) (mPercent*100);
			}
			// All three bars get the same value, so whichever one the switch leaves visible shows
			// the right progress.
			progressbar_downloading.setProgress(finishPercent);
			progressbar_retry.setProgress(finishPercent);
			progressbar_continue.setProgress(finishPercent);
			
			String statusStr="";
			// STATUS_PAUSE and STATUS_DOWNLOADING share an icon, bar and button and differ only in
			// the status text. Any other value keeps the recycled row's visuals and shows empty
			// status text.
			switch(client.status){
			case STATUS_PAUSE:
				img_status.setImageResource(R.drawable.status_downloading);
				progressbar_downloading.setVisibility(View.VISIBLE);
				progressbar_continue.setVisibility(View.GONE);
				progressbar_retry.setVisibility(View.GONE);
				btn_status.setBackgroundResource(R.drawable.btn_status_downloading_selector);
				statusStr="-正在等待";
				break;
			case STATUS_CONTINUE:
				img_status.setImageResource(R.drawable.status_continue);
				progressbar_continue.setVisibility(View.VISIBLE);
				progressbar_retry.setVisibility(View.GONE);
				progressbar_downloading.setVisibility(View.GONE);
				btn_status.setBackgroundResource(R.drawable.btn_status_continue_selector);
				statusStr="-已暂停";
				break;
			case STATUS_RETRY:
				img_status.setImageResource(R.drawable.status_retry);
				progressbar_retry.setVisibility(View.VISIBLE);
				progressbar_continue.setVisibility(View.GONE);
				progressbar_downloading.setVisibility(View.GONE);
				btn_status.setBackgroundResource(R.drawable.btn_status_retry_selector);
				statusStr="-下载失败";
				break;
			case STATUS_DOWNLOADING:
				img_status.setImageResource(R.drawable.status_downloading);
				progressbar_downloading.setVisibility(View.VISIBLE);
				progressbar_continue.setVisibility(View.GONE);
				progressbar_retry.setVisibility(View.GONE);
				btn_status.setBackgroundResource(R.drawable.btn_status_downloading_selector);
				statusStr="-正在下载";
				break;
			}
			txt_status.setText(statusStr);
			
			String str="";
			// Builds "done/total"; with nothing downloaded and an unknown length the text is
			// "0k/未知".
			if(client.downloadedSize>0){
				String finishSize=UiUtils.getDirSize(downloadSize);
				str+=finishSize;
			}else{
				str+="0k";
			}
			
			if(client.fileLength>0){
				String totalSize=UiUtils.getDirSize(fileLength);
				str+="/"+totalSize;
			}else{
				str+="/未知";
			}
			
			
			txt_info.setText(str);
			
		}else if(groupPosition==1){//已下载的group
			img_status.setImageResource(R.drawable.status_downloaded);
			lin_progressbar.setVisibility(View.GONE);
			txt_status.setVisibility(View.GONE);
			
			if(client.fileLength<=0){
				txt_info.setText("文件大小(未知)");
			}else{
				String totalSize=UiUtils.getDirSize(client.fileLength);
				txt_info.setText("文件大小("+totalSize+")");
			}
			
			btn_status.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_status_install));
		}
		
		// A new listener is set on every bind, which replaces the one a recycled button carried.
		btn_status.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final int childPos=(Integer)btn_status.getTag(R.id.tag_download_child);
				int groupPos=(Integer)btn_status.getTag(R.id.tag_download_group);
					
				Log.e("bobo", "listview childPos = "+childPos);
				
				DownloadedClient downloadClient=downloadList.get(groupPos).client.get(childPos);
				if(groupPos==0){ 
					int changeStatus=0;
					boolean isItemDownloading=false;
					// Transitions: DOWNLOADING and PAUSE both go to CONTINUE, and only DOWNLOADING
					// sets isItemDownloading. CONTINUE and RETRY go to PAUSE. Any other status
					// sends 0.
					if(downloadClient.status==STATUS_DOWNLOADING){//正在下载，处于暂停状态
						changeStatus=STATUS_CONTINUE;			//STATUS_CONTINUE=2
						isItemDownloading=true;
					}else if(downloadClient.status==STATUS_PAUSE){	//正在等待
						changeStatus=STATUS_CONTINUE;
						isItemDownloading=false;
					}else if(downloadClient.status==STATUS_CONTINUE || downloadClient.status==STATUS_RETRY){//几种情况:1.继续中2.下载失败
						changeStatus=STATUS_PAUSE;				//STATUS_PAUSE=1
					}
					// The service gets the request as extras; "position" is the index within group
					// 0.
					Intent intent=new Intent();
					Bundle bundle=new Bundle();
					bundle.putBoolean("isChangeStatus", true);
					bundle.putBoolean("isItemDownloading", isItemDownloading);
					bundle.putInt("position", childPos);
					bundle.putInt("status", changeStatus);
					intent.putExtras(bundle);
					intent.setClass(mContext, DownloadService.class);
					mContext.startService(intent);
				}else if(groupPos==1){
					final String filePath=downloadClient.saveFile;
					final String url=downloadClient.url;
					// The saved file is checked on disk at click time. If it exists it is opened,
					// and if not, a dialog offers to download it again.
					File f=new File(filePath);
					if(!f.exists()){//不存在，需要再次下载
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setTitle("提示");
						builder.setMessage("该文件不存在，请从新下载");
						builder.setPositiveButton("下载", new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Asks the service to drop the group 1 entry at childPos and
								// download url again. The same url goes in both "url" and
								// "deleteUrl", and isDeleteFile is false.
								Intent intent=new Intent();
								Bundle extras=new Bundle();
								extras.putString("url", url);
								extras.putBoolean("delete", true);
								extras.putInt("groupPos", 1);
								extras.putInt("childPos", childPos);
								extras.putString("deleteUrl", url);
								extras.putBoolean("isDeleteFile", false);
								intent.putExtras(extras);
								intent.setClass(mContext, DownloadService.class);
								mContext.startService(intent);
							}
						});
						// Cancel only closes the dialog, and the entry stays in the finished list.
						builder.setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {}
						});
						builder.create().show();
					}else{
						UiUtils.openFile(f, mContext);
					}
				}
			}
		});
		
		return convertView;
	}

	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if(convertView==null){
			LayoutInflater factory = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView=factory.inflate(R.layout.item_group_downloadtitle, null);
		}
		
		ImageView img_pic=(ImageView)convertView.findViewById(R.id.img_pic);
		TextView txt_name=(TextView)convertView.findViewById(R.id.txt_name);
		TextView txt_des=(TextView)convertView.findViewById(R.id.txt_des);
		ImageView img_original=(ImageView)convertView.findViewById(R.id.img_original);
		
		// Headers are tagged with child -1, a value child rows never get because those are tagged
		// only after childPosition passes the check for being 0 or more.
		convertView.setTag(R.id.tag_download_child, -1);
		convertView.setTag(R.id.tag_download_group, groupPosition);
		
		DownloadIntro download=downloadList.get(groupPosition);
		txt_name.setText(download.downloadCate);
		
		// The header shows the group label plus the row count, and "0" when the client list is
		// null or empty.
		String str="";
		if(groupPosition==0){
			img_pic.setImageResource(R.drawable.img_download);
			str="正在下载文件数:";
		}else if(groupPosition==1){
			img_pic.setImageResource(R.drawable.img_downloaded);
			str="已下载文件数:";
		}
		
		if(download.client!=null && download.client.size()>0){
			str+=download.client.size();
		}else{
			str+="0";
		}
		txt_des.setText(str);
		
		// The down arrow appears only for an expanded group that has rows, so an empty expanded
		// group still shows the right arrow.
		if(isExpanded && download.client!=null && download.client.size()>0){
			img_original.setImageResource(R.drawable.img_down_selector);
		}else{
			img_original.setImageResource(R.drawable.img_right_selector);
		}
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
