/*
 * Downloads ad data for a list of ids in the background. On each start it fetches a
 * comma-separated id list from the server, saves it as fystatic.dat and then requests one ad per
 * id in order. A request for the next id is sent only after mHandler gets the reply for the
 * current one. The handler runs on the main thread, so index and mIdList change only there and in
 * onStart. Each successful reply is saved in the ad folder as the id followed by .dat.
 */
package bobo.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import bobo.engine.FileEngine;
import bobo.engine.HttpEngine;
import bobo.res.FileResources;
import bobo.res.SResources;
import bobo.tools.UiUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class FYADDownLoadService extends Service{

	private static final int MSG_ADSTATICDATA = 1000;
	private static final int MSG_FYAD = 1001;
	/**
	 * Position in mIdList of the id whose ad reply is awaited; it equals mIdList.length once the
	 * run has finished.
	 */
	private int index = 0;
	private String mAdPath;
	private String[] mIdList;
	
	public class MyBinder extends Binder {
		FYADDownLoadService getService() {
			return FYADDownLoadService.this;
		}
	}
	
	/**
	 * Saves the raw list and splits it on commas, decoding with the platform default charset;
	 * "a,b,c" gives three ids, while null or empty data leaves mIdList null so no ad requests
	 * start.
	 */
	private void receiveStaticData(byte[] data){
		if(data==null||data.length<1){
			return;
		}
		String filepath = getFilesDir()+FileResources.FOLDER_FYAD+"/"+"fystatic.dat";
		FileEngine.writebytes(filepath, data);
		String str = new String(data);
		mIdList = str.split(",");
	}
	
	/**
	 * Compares canonical paths, so an id containing ".." or separators that resolves outside the
	 * ad folder is rejected; the trailing separator stops a sibling folder with the same name
	 * prefix from matching, and an IOException also rejects.
	 */
	private boolean isInAdFolder(String filepath){
		try {
			String base = new File(getFilesDir()+FileResources.FOLDER_FYAD).getCanonicalPath()+File.separator;
			return new File(filepath).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Builds a form-style body for one id; the reply comes back on mHandler as MSG_FYAD, which
	 * then moves the run on to the next id.
	 */
	private void receiveADData(String id){
		if(id == null||id.length()<1){
			return;
		}
		String url = "http://www.admarket.mobi/ftad/apiadreq";
		String content = "version="+"2.0"+"&pid="+id+"&adtype="+"3"+
				"&adclicktype="+"1"+"&adwidth="+"320"+"&adheight="+"60"+
				"&deviceos="+"android"+"&deviceua="+"android"+"&deviceid="+UiUtils.getIMEI(FYADDownLoadService.this)+
				"&imsi="+UiUtils.getIMSI(FYADDownLoadService.this);
		byte[] data = null;
		try {
			data = content.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		HttpEngine.getHttpEngine().begineFYAD(url, data, MSG_FYAD, mHandler, FYADDownLoadService.this, false);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mAdPath = getFilesDir()+FileResources.FOLDER_FYAD;
		FileEngine.createFolder(mAdPath);
		index = 0;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// A start while a run goes on leaves that run alone.
		if(mIdList != null && index < mIdList.length){
			return;
		}
		// Resetting mIdList to null is what lets the handler accept the freshly fetched list.
		index = 0;
		mIdList = null;
		getStaticData();
	}

	private void getStaticData(){
		String url = SResources.HOST_NAME + SResources.LINK_GETFAIRADSTATICDATA;
		HttpEngine.getHttpEngine().begineGet(url, MSG_ADSTATICDATA, mHandler, FYADDownLoadService.this, false);
	}
	
	/**
	 * Runs on the main thread, which serialises list replies, ad replies and onStart.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			byte[] data;
			switch(msg.what){
			case MSG_ADSTATICDATA:
				// Only the first id list of a run starts its requests.
				if (msg.getData().getBoolean("done") && mIdList == null) {
					data = (byte[]) ((Object[]) msg.obj)[1];
					receiveStaticData(data);
					if(mIdList != null && mIdList.length>0){
						receiveADData(mIdList[0]);
					}
				}
				break;
			case MSG_FYAD:
				if (msg.getData().getBoolean("done")) {
					data = (byte[]) ((Object[]) msg.obj)[1];
					String str = new String(data);
					// The file is named after the id whose reply this is, which holds because only
					// one ad request is in flight at a time.
					String filepath = getFilesDir()+FileResources.FOLDER_FYAD+File.separator+mIdList[index]+".dat";
					if(isInAdFolder(filepath)){
						FileEngine.writebytes(filepath, data);	
					}
					// The index advances before the next request is sent, so with ids "a,b" the
					// reply for "a" raises index to 1 and sends "b", and the reply for "b" raises
					// it to 2 and ends the run.
					index = index+1;
					Log.e("fyad", str);
					if(mIdList != null && mIdList.length>0&&index<mIdList.length){
						receiveADData(mIdList[index]);
					}
				}
				// A failed id is skipped the same way, so one bad id does not stop the ids after
				// it.
				if (msg.getData().getBoolean("wrongurl")) {
					index = index+1;
					if(mIdList != null && mIdList.length>0&&index<mIdList.length){
						receiveADData(mIdList[index]);
					}
				}
				break;
			}
		}
	};
	
	
}
