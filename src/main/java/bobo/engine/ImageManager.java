/*
 * Loads images for ImageViews by URL off the calling thread. Decoded bitmaps are kept in a
 * synchronized in-memory map, and raw bytes are kept in a file cache under the app files
 * directory. fetchDrawableOnThread shows a mapped bitmap at once, or queues an ImageDbFetcher on a
 * three-thread pool. The worker calls fetchDrawable, which reads the cached file or the network,
 * decodes and stores the result, then posts the bitmap back through a Handler. mUrlList records
 * insertion order so the oldest bitmap can be dropped after an out-of-memory error. clearBitmap
 * empties both structures and shuts the pool down, and the next fetch recreates it.
 */
package bobo.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ImageManager {
	/**
	 * When the cache folder holds more than this many files, storeImg deletes DELETENUM of them
	 * before writing the new one.
	 */
	private final int MAXFILENUM=100;
	private final int DELETENUM=50;
	public static final String IMGCACHE="/imgcache";
	private String mCacheFolder;
	private Context mContext;
	private ExecutorService mLoadImgService;
	private final class ImageDbFetcher implements Runnable {
		private String urlString;
		private ImageView mImageView;
		public ImageDbFetcher(
				String urlStr,
				ImageView imageView) {
			this.urlString = urlStr;
			this.mImageView = imageView;
		}
		/**
		 * The no-argument Handler binds to the Looper of the thread that constructs the fetcher,
		 * which is the thread calling fetchDrawableOnThread. So setImageBitmap runs there, not on
		 * the pool thread, and a null result leaves the view unchanged.
		 */
		final Handler handler = new Handler() {

			public void handleMessage(Message message) {

				Bitmap bmp=(Bitmap) message.obj;
				if(null!=bmp)
				{
					mImageView.setImageBitmap(bmp);
				}
			}
		};

		public void run() {
			Bitmap drawable = fetchDrawable(urlString);
			Log.e("imgThread","end"+this.urlString);
			Message message = handler.obtainMessage(1,drawable);
			handler.sendMessage(message);
		}

	}
	public ImageManager(Context context) {
		mCacheFolder = context.getFilesDir()+IMGCACHE;
		FileEngine.createFolder(mCacheFolder);
		this.mContext=context;
		mLoadImgService=Executors.newFixedThreadPool(3);
		mBitmapMap=Collections.synchronizedMap(new HashMap<String,Bitmap>());
		mUrlList=new ArrayList<String>();
	}

	public void fetchDrawableOnThread(String urlString, ImageView imageView) {
		// clearBitmap sets the pool to null, so it is recreated lazily here.
		if(mLoadImgService==null)
		{
			mLoadImgService=Executors.newFixedThreadPool(3);
		}
		if(mBitmapMap.containsKey(urlString))
		{
			Bitmap bmp = mBitmapMap.get(urlString);
			if (null!=bmp) {
				imageView.setImageBitmap(bmp);
			} 
		}
		else
		{
			ImageDbFetcher fetcher = new ImageDbFetcher(urlString, imageView);
			mLoadImgService.execute(fetcher);
		}
	}
	private void storeImg(String name,byte[] data)
	{
		if(name!=null && data!=null)
		{
			File dir=new File(mCacheFolder);
			String[] files=dir.list();
			  // For example, with 101 files the loop deletes indices 100 down to 51, fifty
			  // entries, in whatever order dir.list returned them.
			  if(null!=files&&files.length >MAXFILENUM )
			  {
				  for(int i=files.length-1;i>files.length-1-DELETENUM;i--)
				  {
					  File fl=new File(mCacheFolder,files[i]);
					  fl.delete();
				  }
			  }
			
			String file=mCacheFolder+File.separator+name;
			
			FileEngine.writebytes(file, data);
			
		}
		
	}
	private Map<String, Bitmap> mBitmapMap;
	private ArrayList<String> mUrlList;
	private Bitmap fetchDrawable(String urlString) {
		if(!mBitmapMap.containsKey(urlString))
		{
			 byte[] data ;
			 Bitmap bmp=null;
			 // The MD5 of the URL bytes serves as the file name in the cache folder, matching the
			 // name storeImg writes.
			 String name=MD5.toMd5(urlString.getBytes());
			 String fullfile =
				    new StringBuilder(mCacheFolder).
				    append(File.separator).
				    append(name).
				    toString();
			 if(FileEngine.isExist(fullfile))
			   {
				   data=FetchManager.getFromFile(mContext, fullfile);
			   }
			   else
			   {
				   data=FetchManager.getFromNet(mContext, urlString);
			   }
			// keep retrying the decode while a cached bitmap can be evicted after an out-of-memory error
			while(true)
			{
			bmp=null;
			try {
			 if(data!=null)
        	 {
        		 bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
        	 }
        	if(bmp!=null)
        	{
        		// Bytes are written back even when they were just read from the file cache. Map
        		// and list updates share one lock, so the eviction path sees both change together.
        		storeImg(name,data);
        		synchronized (mBitmapMap) {
        	 mBitmapMap.put(urlString, bmp);
        	 mUrlList.add(urlString);
        		}
        	}
        	return bmp;
			} catch (OutOfMemoryError ome) {
				Log.e("imgThreadOME", "OOM"+urlString);
				ome.printStackTrace();
				// Eviction starts only once more than 16 URLs are held; the oldest URL is dropped,
				// then the decode is tried again; with 16 or fewer the fetch gives up.
				synchronized (mBitmapMap) {
				if(mUrlList.size()>16)
				{
					String firstUrl = mUrlList.get(0);
					for(Map.Entry<String,Bitmap> en:mBitmapMap.entrySet())
					{
						Bitmap draw = en.getValue();
						if (draw != null && draw.isRecycled()) {
							draw.recycle();
						}
						break;
					}
					mBitmapMap.remove(firstUrl);
					mUrlList.remove(firstUrl);
				}
				else return null;
				}
			} 
			}
		}
		else
		{
			return mBitmapMap.get(urlString);
		}
	}
	public void clearBitmap()
	{
		synchronized (mBitmapMap) {
		for(Map.Entry<String,Bitmap> en:mBitmapMap.entrySet())
		{
			if(en.getValue()!=null)
			{
			Bitmap draw = en.getValue();
			if (draw != null && draw.isRecycled()) {
				draw.recycle();
			}
			}
		}
		mBitmapMap.clear();
		mUrlList.clear();
		}
		if(null!=mLoadImgService)
		{
			mLoadImgService.shutdown();
			boolean closeOk=false;
			try {
				// Waits up to one second for running fetches; if any are still running,
				// shutdownNow interrupts them.
				closeOk=mLoadImgService.awaitTermination(1000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException ie) {}
			if(!closeOk)
			{
				mLoadImgService.shutdownNow();
			}
			mLoadImgService=null;
		}
	}
}
