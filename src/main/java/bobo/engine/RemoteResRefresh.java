/*
 * Downloads images by URL in the background, caches them on disk under MD5 keys, then tells
 * Observers which request finished. installpic queues a NetTask for an uncached http URL. run, on
 * its own thread, polls the queue once a second and starts at most three HttpEngine downloads at a
 * time. RemoteHandler frees a slot for each result, stores accepted JPEG bytes and notifies
 * observers, after which getpic and its variants decode the cached file. The disk cache, queue and
 * counter are static, so an instance must be constructed before any static lookup uses mDiskCache.
 */
package bobo.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;

import bobo.tools.ImageUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Observable;

/*
 * 功能：当Activity显示屏上需要 对应类型的图片资源时候，调用installpic来启动异步下载，
 * 在Notify observer过后，再调用getpic来获取
 * 支持跨Activity
 */
public class RemoteResRefresh extends Observable implements Runnable{
	private static DiskCache mDiskCache;
	/**
	 * Created in a field initializer, so it binds to the Looper of the thread constructing this
	 * object. Download results and observer notifications run on that thread.
	 */
	private Handler handler = new RemoteHandler();
	
	private static LinkedList<NetTask> allTask = new LinkedList<NetTask>();
	private static NetTask lastTask = null;
	/**
	 * Count of downloads in flight; it changes only while holding the RemoteResRefresh.class lock,
	 * which addTask also takes.
	 */
	public static int downnum;
	/**
	 * Checked once per loop pass, so run ends within about a second after this is set.
	 */
	public static volatile boolean isStop = false;
	private static final int MIN_FILE_SIZE_IN_BYTES = 100;
	
	
	/**
	 * Instantiate the disk cache, stored in the files directory under "pic/cache".
	 */
	public RemoteResRefresh(Context xContext) {
		mDiskCache = new NullDiskCache(xContext, "pic", "cache");
	}
	@Override
	public void notifyObservers(Object data) {
		setChanged();
		super.notifyObservers(data);
	}
	/**
	 * Returns true if the key already exists in the cache.
	 * @param url
	 * @return
	 */
	public static boolean exists(String url) {
		boolean crtn = false;
		if (url != null) {
			String hash = MD5.toMd5(url.getBytes());
			crtn = mDiskCache.exists(hash);
		}
		return crtn;
	}
	
	
	public static File getFile(String url) {
		String hashUrl = MD5.toMd5(url.getBytes());
		return mDiskCache.getFile(hashUrl);
	}
	public static InputStream getInputStream(String url) throws IOException {
		InputStream crtn = null;
		if (url != null) {
			String hash = MD5.toMd5(url.getBytes());
			crtn = mDiskCache.getInputStream(hash);		
		}
		return crtn;
	}
	public static Bitmap getpic(String url)throws IOException  {
		FileInputStream fis = (FileInputStream) getInputStream(url);
		if(null == fis) return null;
		Bitmap bm = null;
		try {
			bm = BitmapFactory.decodeStream(fis);
		} catch (OutOfMemoryError e) {
			
			e.printStackTrace();
		}
		fis.close();
		return bm;
	}
	public static Bitmap getPicRound(String url) throws IOException{
		if(null == url || url.length()<=0) return null;
		FileInputStream fis = (FileInputStream) getInputStream(url);
		if(null == fis) return null;
		Bitmap bm = null;
		try {
			bm = BitmapFactory.decodeStream(fis);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		fis.close();
		return ImageUtils.getRoundedCornerBitmap(bm, 5.0f);
	}
	/**
	 * 这个函数返回50的小图片
	 * @param url
	 * @return
	 * @throws IOException
	 */
	public static Bitmap getSmallpic(String url)throws IOException {
		FileInputStream fis = (FileInputStream) getInputStream(url);
		if(null == fis) return null;
		BitmapFactory.Options bfo=new BitmapFactory.Options();
		bfo.inJustDecodeBounds=true;
		Bitmap bm=BitmapFactory.decodeStream(fis, new Rect(5, 5, 5, 5), bfo);
		bfo.inJustDecodeBounds=false;
		// For example, an outHeight of 480 gives an inSampleSize of 9, while heights under 50 give
		// 0, clamped to 1, so the image decodes at full size. The first stream was consumed by the
		// bounds pass, so a second one is opened for the real decode.
		int be=(int)(bfo.outHeight/50f);
		if(be<=0)be=1;
		bfo.inSampleSize=be;
		FileInputStream fis2 = (FileInputStream) getInputStream(url);
		bm=BitmapFactory.decodeStream(fis2, new Rect(5, 5, 5, 5), bfo);
		fis.close();
		fis2.close();
		return bm;
	}
	/**
	 * Insert a cache entry.
	 * @param url
	 * @param is
	 * @throws IOException
	 */
	public static void store(String url, InputStream is) throws IOException {
		// The key is used as the file name as given, so callers pass the MD5 of the URL, as
		// RemoteHandler does; exists and getInputStream hash the URL themselves.
		mDiskCache.store(url, is);
		
	}
	
	public static void installpic(String url,int id,Context context,int engineid) {
		if(null != url && url.startsWith("http://") && !exists(url)){
			addTask(new NetTask(url,id,context,engineid));
		}
	}	
	/*
     * 供外部调用，把请求放入队列
     */
	public static synchronized void addTask(NetTask task){
		if(null != task){
			if(!allTask.contains(task)){
				allTask.offer(task);
			}
		}
	}
	public void run() {
		while(!isStop){
			lastTask = null;
			
			synchronized (RemoteResRefresh.class) {
				// The size check and poll happen under the class lock, so addTask cannot change
				// the queue mid-step; at most one task starts per second.
				if (allTask.size() > 0 && downnum < 3) {
					lastTask = allTask.poll();
					doTask(lastTask);
					downnum++;
				}
			}
			try {
				Thread.sleep(1000);
			} catch (Exception ex) {

			}
		}
		
	}
	
	private void doTask(NetTask lastTask) {
		HttpEngine.getHttpEngine().begineGet(lastTask.getUrl(), lastTask.getMsgwhat(), handler,lastTask.getContext(),lastTask.getFunengid(), 0L);
		
	}
	
	private final class RemoteHandler extends Handler{
		public void handleMessage(Message msg){
			if(msg.getData().getBoolean("done")){
				synchronized (RemoteResRefresh.class) { downnum--; }
				Object[] obj = (Object[]) msg.obj;
				int leng = ((byte[])obj[1]).length;
				
				// obj[1] holds the response bytes. Only responses typed image/jpg and longer than
				// 100 bytes are cached and announced; other completed downloads just release their
				// slot.
				if(msg.getData().getString("type").equals("image/jpg") && leng>MIN_FILE_SIZE_IN_BYTES){
				int[] wh = new int[2];
				wh[0] = msg.getData().getInt("funengineid");
				wh[1] = msg.what;
				InputStream fis = new ByteArrayInputStream((byte[])obj[1]);
				
				try {
					RemoteResRefresh.store(MD5.toMd5(msg.getData().getString("URL").getBytes()), fis);
					RemoteResRefresh.this.notifyObservers(wh);
				} catch (IOException e) {
					e.printStackTrace();
				}}
			}else if(msg.getData().getBoolean("wrongurl")){
				synchronized (RemoteResRefresh.class) { downnum--; }
			}
		}
	}
	
}
