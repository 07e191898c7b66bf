/*
 * Builds header sets for the app's HTTP requests and starts each one on a new HttpThread, all
 * through one lazily created engine. Most begin methods first blank the session id if the session
 * has expired, then pick headers by URL prefix or by download state. They configure the thread
 * (return-header flag, progress display, out time in minutes, download folder) and call connect.
 * The return-header flag is one-shot: setReturnHeader arms it, and the next begin call copies it
 * to its thread and clears it. The static session fields X_SID, X_EXPIRED and LAST_HTTPTIME are
 * read, cleared and sent here.
 */
package bobo.engine;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import bobo.res.FileResources;
import bobo.res.SResources;
import bobo.tools.UiUtils;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class HttpEngine
{
	/**
	 * Each request replaces this thread.
	 */
	HttpThread m_httpThread = null;
	/** The latest file download (begineDownloadGet), the one cancel() reaches. */
	HttpThread m_downThread = null;
	/**
	 * User name looked up for the identity headers; refreshed on each request that sends them.
	 */
	private String username;
	private Header[] headers;
	/**
	 * Armed by setReturnHeader and cleared by whichever begin method runs next, after that method
	 * has copied it to its thread.
	 */
	private boolean m_isReturnHeader = false;
	/**
	 * Shared instance handed out by getHttpEngine.
	 */
	static HttpEngine m_engine = null;
	
	/**
	 * Out time given to the thread by requests that take no outtime argument; its value is 0.
	 */
	private long DEFAULT_OUTTIME = 0;

	/**
	 * Time in ms of the last HTTP exchange; isSessionOutDate measures the session's age from it.
	 */
	public static long LAST_HTTPTIME = 0l;
	/**
	 * Session lifetime in seconds, held as text; a value that does not parse counts as 0.
	 */
	public static String X_EXPIRED; 
	/**
	 * Session id sent as X_Sid; blanked once the session is judged expired.
	 */
	public static String X_SID;
	
	public final static int MY_NOTIFICATION_ID = 256;
	
	/**
	 * Creates the engine on the first call and returns that same object on later calls.
	 */
	public static HttpEngine getHttpEngine()
	{
		if(m_engine==null)
		{
			m_engine = new HttpEngine();
		}
		return m_engine;
	}
	
	
	/**
	 * Returns false only when the URL starts with SResources.isTxke. Those URLs get the full
	 * identity header set; all others get only Accept-Encoding.
	 */
	private boolean bnormalurl(String murl)
	{
		int pos1 = murl.indexOf(SResources.isTxke);
		if(pos1==0) return false;
		return true;
	}
	
	
	/**
	 * Clears X_SID when more whole seconds have passed since LAST_HTTPTIME than X_EXPIRED allows.
	 * For example, a last exchange 45,000 ms ago with X_EXPIRED "30" gives 45 > 30, so the id is
	 * blanked, while 20,000 ms ago keeps it. With X_EXPIRED null or not a number, expired stays 0
	 * and any gap of one second or more clears the id.
	 */
	private void isSessionOutDate()
	{
		long dis = System.currentTimeMillis() - LAST_HTTPTIME;
		long expired = 0;
		try{ expired = Long.parseLong(X_EXPIRED); }catch (NumberFormatException e) {}
		if(dis/1000l>expired)
		{
			X_SID = "";
		}
	}
	
	
	/**
	 * Sends the caller's headers as given, with no session check and no identity headers, and uses
	 * the default out time.
	 */
	public void begineGet(String URL, Header[] srcHeader,int command, Handler handler , Context context,boolean isshowprogress)
	{
		m_httpThread = new HttpThread();
		m_httpThread.setReturnHeader(m_isReturnHeader);
		m_httpThread.setIsShowProgress(isshowprogress);
		// Cleared only after the value has been copied, so the flag affects this request alone.
		m_isReturnHeader = false;
		m_httpThread.setOutTime(DEFAULT_OUTTIME);
		m_httpThread.connect(context, URL, command,handler, null, srcHeader);
	}
	
	
	/**------------------------获取数据  -----------------**/
	public void begineGet(String URL, int command, Handler handler , Context context, int id,long outtime)
	{
		//会话过期时清除会话ID
		isSessionOutDate();
		// GET tagged with id and an out time in minutes; unlike the other GET forms it leaves the
		// progress setting untouched.
		Header[] httpheader;
		//判断登录的URL地址
		if(bnormalurl(URL))
		{
			httpheader = new Header[1];
			// Prefers gzip (q=1.0) and accepts the uncompressed identity encoding at q=0.8.
			httpheader[0] = new BasicHeader("Accept-Encoding", "gzip;q=1.0,identity;q=0.8");
		}
		else
		{
			username = UiUtils.getCurUserName(context);
			// Seven headers carry device, app version, user, channel and session. X_Sid is read
			// after isSessionOutDate, so an expired id is sent empty.
			httpheader = new Header[7];
			httpheader[0] = new BasicHeader("Accept-Encoding", "gzip;q=1.0,identity;q=0.8");
			httpheader[1] = new BasicHeader("X_UniqueId",UiUtils.getIMEI(context));
			httpheader[2] = new BasicHeader("X_Version", "Android_"+SResources.K_VERSION);
			httpheader[3] = new BasicHeader("X_BasicStr", UiUtils.getBasicStr(context));
			httpheader[4] = new BasicHeader("X_Sid", X_SID);
			httpheader[5] = new BasicHeader("X_Username", username);
			httpheader[6] = new BasicHeader("X_CHANNEL", SResources.K_CHANNEL);
		}
		m_httpThread = new HttpThread();
		m_httpThread.setReturnHeader(m_isReturnHeader);
		m_httpThread.setId(id);
		m_httpThread.setOutTime(outtime);
		m_isReturnHeader = false;
		m_httpThread.connect(context, URL, command,handler, null, httpheader);
	}
	
	
	/**
	 * GET with a progress-display choice and the default out time of 0.
	 */
	public void begineGet(String URL, int command, Handler handler , Context context, boolean isshowprogress)
	{
		Header[] httpheader;
		//会话过期时清除会话ID
		isSessionOutDate();
		
		//判断登录的URL地址
		if(bnormalurl(URL))
		{
			httpheader = new Header[1];
			httpheader[0] = new BasicHeader("Accept-Encoding", "gzip;q=1.0,identity;q=0.8");
		}
		else
		{
			username = UiUtils.getCurUserName(context);
			httpheader = new Header[7];
			httpheader[0] = new BasicHeader("Accept-Encoding", "gzip;q=1.0,identity;q=0.8");
			httpheader[1] = new BasicHeader("X_UniqueId",UiUtils.getIMEI(context));
			httpheader[2] = new BasicHeader("X_Version", "Android_"+SResources.K_VERSION);
			httpheader[3] = new BasicHeader("X_BasicStr", UiUtils.getBasicStr(context));
			httpheader[4] = new BasicHeader("X_Sid", X_SID);
			httpheader[5] = new BasicHeader("X_Username", username);
			httpheader[6] = new BasicHeader("X_CHANNEL", SResources.K_CHANNEL);
		}

		
		m_httpThread = new HttpThread();
		m_httpThread.setReturnHeader(m_isReturnHeader);
		m_httpThread.setIsShowProgress(isshowprogress);
		m_isReturnHeader = false;
		m_httpThread.setOutTime(DEFAULT_OUTTIME);
		m_httpThread.connect(context, URL, command,handler, null, httpheader);
	}
	
	
	/**
	 * ------------------------获取数据含超时时间标--------------
	 * @param URL
	 * @param command
	 * @param handler
	 * @param context
	 * @param isshowprogress
	 * @Note:<1> outtime:以分钟为单位
	 */
	public void begineGet(String URL, int command, Handler handler , Context context, boolean isshowprogress,long outtime)
	{
		// Same as the progress-display GET, but with the caller's out time in minutes.
		Header[] httpheader;
		//会话过期时清除会话ID
		isSessionOutDate();
		
		//判断登录的URL地址
		if(bnormalurl(URL))
		{
			httpheader = new Header[1];
			httpheader[0] = new BasicHeader("Accept-Encoding", "gzip;q=1.0,identity;q=0.8");
		}
		else
		{
			username = UiUtils.getCurUserName(context);
			httpheader = new Header[7];
			httpheader[0] = new BasicHeader("Accept-Encoding", "gzip;q=1.0,identity;q=0.8");
			httpheader[1] = new BasicHeader("X_UniqueId",UiUtils.getIMEI(context));
			httpheader[2] = new BasicHeader("X_Version", "Android_"+SResources.K_VERSION);
			httpheader[3] = new BasicHeader("X_BasicStr", UiUtils.getBasicStr(context));
			httpheader[4] = new BasicHeader("X_Sid", X_SID);
			httpheader[5] = new BasicHeader("X_Username", username);
			httpheader[6] = new BasicHeader("X_CHANNEL", SResources.K_CHANNEL);
		}
		
		m_httpThread = new HttpThread();
		m_httpThread.setReturnHeader(m_isReturnHeader);
		m_httpThread.setIsShowProgress(isshowprogress);
		m_isReturnHeader = false;
		m_httpThread.setOutTime(outtime);
		m_httpThread.connect(context, URL, command,handler, null, httpheader);
	}
	
	
	/**
	 * 广告请求
	 * @param muri
	 * @param info
	 * @param command
	 * @param handler
	 * @param context
	 * @param isshowprogress
	 */
	public void begineFYAD( String muri, byte[] info, int command, Handler handler , Context context,boolean isshowprogress)
	{
		// Passes info in the same body argument beginePost uses, with only an Accept-Charset
		// header. It skips the session check, sets no out time and marks the thread with
		// setIsFyAd.
		m_httpThread = new HttpThread();
		Header[] httpheader = new Header[1];	
		httpheader[0] = new BasicHeader("Accept-Charset", "utf-8");
		m_httpThread.setReturnHeader(m_isReturnHeader);
		m_httpThread.setIsShowProgress(isshowprogress);
		m_isReturnHeader = false;
		m_httpThread.setIsFyAd(true);
		m_httpThread.connect(context, muri, command,handler, info, httpheader);
	}
	
	/**------------------------下载文件 -----------------**/
	public void begineDownloadGet(String URL,int command, Handler handler , Context context,
			long startPos,long curFileSize)
	{
		// File download starting at startPos. A resumed transfer (startPos > 0) adds a Range
		// header, the only difference between the two header sets.
		Header[] httpheader;
		//会话过期时清除会话ID
		isSessionOutDate();
		
		if(startPos>0)
		{
			Log.e("bobo","have startpos");
			httpheader = new Header[7];
			httpheader[0] = new BasicHeader("Accept", "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
			httpheader[1] = new BasicHeader("Accept-Language", "zh-CN");
			httpheader[2] = new BasicHeader("Referer", URL);
			httpheader[3] = new BasicHeader("Charset", "UTF-8");
			// The range starts at curFileSize, not startPos: with curFileSize 1024 the header
			// reads "bytes=1024-", asking for everything from byte 1024 on.
			httpheader[4] = new BasicHeader("Range", "bytes=" + curFileSize + "-");
			httpheader[5] = new BasicHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");
			httpheader[6] = new BasicHeader("Connection", "Keep-Alive");
		}
		else
		{
			httpheader = new Header[6];
			httpheader[0] = new BasicHeader("Accept", "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
			httpheader[1] = new BasicHeader("Accept-Language", "zh-CN");
			httpheader[2] = new BasicHeader("Referer", URL);
			httpheader[3] = new BasicHeader("Charset", "UTF-8");
			httpheader[4] = new BasicHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");
			httpheader[5] = new BasicHeader("Connection", "Keep-Alive");
		}

		m_httpThread = new HttpThread(URL);
		// Recorded so cancel(url) can still reach this download after later requests replace
		// m_httpThread.
		m_downThread = m_httpThread;
		m_httpThread.setReturnHeader(m_isReturnHeader);
		m_isReturnHeader = false;
		m_httpThread.setIsShowDialog(true);
		m_httpThread.setOutTime(DEFAULT_OUTTIME);
		// This connect overload takes headers, start position and current size in place of a body.
		m_httpThread.connect(context, URL, command,handler, httpheader, startPos, curFileSize);
	}
	
	/**
	 * Downloads into FileResources.FILE_ADAPPDOWNLOAD. The fresh-start header set omits Referer,
	 * and the thread is not stored in m_downThread, so cancel does not reach it.
	 */
	public void begineDownPushAd(String URL,int command, Handler handler , Context context,
			long startPos,long curFileSize)
	{
		Header[] httpheader;
		//会话过期时清除会话ID
		isSessionOutDate();
		
		if(startPos>0)
		{
			Log.e("bobo","have startpos");
			httpheader = new Header[7];
			httpheader[0] = new BasicHeader("Accept", "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
			httpheader[1] = new BasicHeader("Accept-Language", "zh-CN");
			httpheader[2] = new BasicHeader("Referer", URL);
			httpheader[3] = new BasicHeader("Charset", "UTF-8");
			httpheader[4] = new BasicHeader("Range", "bytes=" + curFileSize + "-");
			httpheader[5] = new BasicHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");
			httpheader[6] = new BasicHeader("Connection", "Keep-Alive");
		}
		else
		{
			httpheader = new Header[5];
			httpheader[0] = new BasicHeader("Accept", "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
			httpheader[1] = new BasicHeader("Accept-Language", "zh-CN");
			httpheader[2] = new BasicHeader("Charset", "UTF-8");
			httpheader[3] = new BasicHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");
			httpheader[4] = new BasicHeader("Connection", "Keep-Alive");
		}
		m_httpThread = new HttpThread(URL);
		m_httpThread.setReturnHeader(m_isReturnHeader);
		m_isReturnHeader = false;
		m_httpThread.setIsShowDialog(true);
		m_httpThread.setDownLoadFolder(FileResources.FILE_ADAPPDOWNLOAD);
		m_httpThread.setOutTime(DEFAULT_OUTTIME);
		m_httpThread.connect(context, URL, command,handler, httpheader, startPos, curFileSize);
	}
	
	
	/**---------------------以下POST请求------------------**/
	public void beginePost(String URL, byte[] content,int command, Handler handler , Context context,boolean isshowprogress)
	{
		// POST of content with the same URL-based header choice as GET; no out time is set here.
		Header[] httpheader;
		//会话过期时清除会话ID
		isSessionOutDate();
		
		//判断登录的URL地址
		if(bnormalurl(URL))
		{
			httpheader = new Header[1];
			httpheader[0] = new BasicHeader("Accept-Encoding", "gzip;q=1.0,identity;q=0.8");
		}
		else
		{
			username = UiUtils.getCurUserName(context);
			httpheader = new Header[7];
			httpheader[0] = new BasicHeader("Accept-Encoding", "gzip;q=1.0,identity;q=0.8");
			httpheader[1] = new BasicHeader("X_UniqueId",UiUtils.getIMEI(context));
			httpheader[2] = new BasicHeader("X_Version", "Android_"+SResources.K_VERSION);
			httpheader[3] = new BasicHeader("X_BasicStr", UiUtils.getBasicStr(context));
			httpheader[4] = new BasicHeader("X_Sid", X_SID);
			httpheader[5] = new BasicHeader("X_Username", username);
			httpheader[6] = new BasicHeader("X_CHANNEL", SResources.K_CHANNEL);
		}
		
		m_httpThread = new HttpThread();
		m_httpThread.setReturnHeader(m_isReturnHeader);
		m_httpThread.setIsShowProgress(isshowprogress);
		m_isReturnHeader = false;
		m_httpThread.connect(context, URL, command,handler, content, httpheader);
	}
	
	
	/**
	 * -----------------以下POST请求(含超时时间)-----------------
	 * @param URL
	 * @param content
	 * @param command
	 * @param handler
	 * @param context
	 * @param isshowprogress
	 * @param outtime:已分钟为单位
	 */
	public void beginePost(String URL, byte[] content,int command, Handler handler , Context context,boolean isshowprogress,long outtime)
	{
		// Starts the request through the six-argument form, then sets the out time on the thread
		// that call created.
		beginePost(URL,content,command,handler,context,isshowprogress);
		m_httpThread.setOutTime(outtime);
	}
	
	
	/**
	 * Cancels the latest file download only when its URL matches url; two null URLs also count as
	 * a match, and with no m_downThread there is nothing to cancel.
	 */
	public void cancel( String url){
		if(m_downThread==null) return;
		String curUrl = m_downThread.getUrl();
		if( url == null ? curUrl == null : url.equals(curUrl) ){
			m_downThread.cancel();
		}
	}
	
	
	//返回http header
	public void setReturnHeader()
	{
		// Applies to the next begin call only.
		m_isReturnHeader = true;
	}
}
