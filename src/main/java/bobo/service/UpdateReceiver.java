/*
 * Reacts on an activity's screen to broadcasts about a download, but only when the extras carry
 * isExists set to true. An id of 0 or 2 shows a toast saying the item was added to the download
 * list. An id of 1 asks whether to install the saved file. If that file is gone by the time the
 * user accepts, a second dialog offers to download it again by starting DownloadService. The url
 * and business given through the setters are read only on that re-download path.
 */
package bobo.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import bobo.activity.R;
import bobo.entity.Business;
import bobo.tools.UiUtils;

import java.io.File;

public class UpdateReceiver extends BroadcastReceiver {

        /**
         * Used as the context for every toast, dialog and service start, so it is this activity
         * that shows them.
         */
        private Activity mActivity;
        private String url;
        private String saveFile;
        private Business business;
        
        public UpdateReceiver(Activity activity){
                this.mActivity = activity;
        }
        
        public void setUrl(String url){
        	this.url = url;
        }
        
        public void setBusiness(Business business){
			this.business = business;
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                if(bundle != null){
                	boolean isExists = bundle.getBoolean("isExists");
                	int id = bundle.getInt("id");
                	// Kept in a field because the install button reads it later; a second
                	// broadcast that arrives before the click replaces it.
                	saveFile = bundle.getString("saveFile");
                	if(isExists){
                		if(id == 0){
                			//提示已加入下载列表
                			Toast.makeText(mActivity, "已添加至下载列表，请到更多—下载中心查看", Toast.LENGTH_SHORT).show();
                		}else if(id ==1){
                			//提示安装
                			new AlertDialog.Builder(mActivity)
                            .setTitle("提示")
                            .setMessage("该文件已下载成功,是否需要安装")
                            .setPositiveButton("安装", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                	// Existence is checked when the button is clicked, not when
                                	// the broadcast arrived, so a file deleted in between leads to
                                	// the re-download dialog.
                                	File file = new File(saveFile);
                                	if(!file.exists()){
                                		new AlertDialog.Builder(mActivity)
                                        .setTitle("提示")
                                        .setMessage("该文件不存在，请从新下载")
                                        .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                    int which) {
                                            	// With no url set, the download button just closes
                                            	// the dialog and starts nothing.
                                            	if(url!=null&&url.length()>0){
                                    				Intent service = new Intent();
                                    				Bundle bundle = new Bundle();
                                    				// When a business is set, its clientLink is the url
                                    				// that gets downloaded, while the setter's url is
                                    				// still passed as deleteUrl.
                                    				if(business != null){
                                        				bundle.putString("url", business.clientLink);
                                    				}else{
                                        				bundle.putString("url", url);	
                                    				}
                                    				// These fixed extras are read by DownloadService and
                                    				// are sent the same way on every re-download.
                                    				bundle.putBoolean("delete", true);
                                    				bundle.putInt("groupPos", 1);
                                    				bundle.putInt("childPos", -1);
                                    				bundle.putString("deleteUrl", url);
                                    				bundle.putBoolean("isDeleteFile", false);
                                    				service.putExtras(bundle);
                                    				service.setClass(mActivity, DownloadService.class);
                                    				service.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    				mActivity.startService(service);
                                    				
                                    			}
                                            }
                                        })
                                        .setNegativeButton(
                                                R.string.dialog_btn_cancel,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int whichButton) {

                                                    }
                                                }).create().show();
                                	}else{
                                		// The file still exists, so it is handed to
                                		// UiUtils.openFile with the activity as context.
                                		UiUtils.openFile(file, mActivity);
                                	}
                                }
                            })
                            .setNegativeButton(R.string.dialog_btn_cancel,
                                    new DialogInterface.OnClickListener() {
                                        // Cancel only dismisses the dialog.
                                        public void onClick(DialogInterface dialog,
                                                int whichButton) {

                                        }
                                    }).create().show();
                		}else if(id == 2){
                			//提示已加入下载列表
                			Toast.makeText(mActivity, "已添加至下载列表，请到更多—下载中心查看", Toast.LENGTH_SHORT).show();
                		}
                	}
                }
        }
}
