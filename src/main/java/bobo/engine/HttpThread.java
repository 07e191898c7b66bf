/*
 * Runs HTTP requests, each on its own new background thread, and reports progress, results and
 * failures to the caller's Handler as Message objects whose what is the caller's command code. The
 * first connect overload streams a GET body into a temp file under external storage and can resume
 * at an offset. The second sends a GET or POST, buffers the body in memory, unzips gzip bodies,
 * copies several response headers into shared statics, and reads or writes HttpCacheManager's
 * cache. Setters must be called before connect, because the thread reads those fields while it
 * runs. cancel() stops an in-flight request by shutting down the current m_client.
 */
package bobo.engine;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import bobo.res.FileResources;
import bobo.res.SResources;
import bobo.tools.Base64;
import bobo.tools.UiUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpThread {

    /**
     * Accepted along with 200 and 206, but a response with this status only has its body stored in
     * the cache; no done message is sent for it.
     */
    private static final int TXKE_ERROR = 543;
    public static final int GET_STYLE = 0;//get请求
    public static final int POST_STYLE = 1;//post请求
    private int conetStyle;
    /**
     * connectNum is 1 on the first pass, so a value of 1 allows exactly one attempt. After a
     * failure, connectNum < MAXCONNEXTNUM is false and the error is reported; any continue makes
     * the next pass exceed the limit.
     */
    private static final int MAXCONNEXTNUM = 1;
    /**
     * Replaced on every attempt; cancel() shuts down whichever client is current, which is how it
     * interrupts a blocking execute or read.
     */
    private HttpClient m_client = null;
    private boolean m_iscanceled = false;//请求是否已取消
    private boolean m_isReturnHeader = false;
    private boolean m_isShowProgress = false;
    private boolean m_isShowDialog = false;
    private boolean m_isFyAd = false;

    private ProgressDialog m_ProgressDialog;
    private String m_host;//主机名
    private String m_short_url;//URL的路径部分
    /**
     * Any nonzero value makes the second connect try the cache first; a positive value also stores
     * the new body with this lifetime, while 0 refreshes the entry found in mForceFresh.
     */
    private long mOuttime;
    /**
     * Set only by cancel(). In the download loop it stops progress messages while writing goes on;
     * m_iscanceled is what makes the thread return at its checks.
     */
    public boolean isCancel =false;

    String strURL = null;
    Handler m_handler = null;
    Context m_context = null;
    int m_command = -1;
    private int m_engineid = -1;
    private String ToastInfo= "";
    /**
     * Cache index looked up when mOuttime is 0; if one is found, the fresh body is written back
     * under it.
     */
    private HttpCache mForceFresh = null;
	private String mDownLoadFolder;//下载文件路径

    private String url;

    public HttpThread() {

    }

    public HttpThread(String url) {
        this.url = url;
    }

    public void setDownLoadFolder(String fileFolder){
    	mDownLoadFolder = fileFolder;
    }
    public String getUrl() {
        return url;
    }

    public void setOutTime(long out) {
        mOuttime = out;
    }

    public void setReturnHeader(boolean b) {
        m_isReturnHeader = b;
    }

    public void setIsShowProgress(boolean isShow) {
        m_isShowProgress = isShow;
    }

    public void setIsFyAd(boolean is) {
        m_isFyAd = is;
    }

    public void setIsShowDialog(boolean mIsShowDialog) {
        m_isShowDialog = mIsShowDialog;
    }

    public void setId(int engineid) {
        m_engineid = engineid;
    }

    /**
     * Returns the preferred APN's proxy host, or the empty string when Wi-Fi is on, no row or
     * column value is found, or the query throws (the exception is only logged).
     */
    private String getProxy() {
        String strProxy = "";

        try {
            WifiManager wifiMgr = (WifiManager) m_context.getSystemService(Context.WIFI_SERVICE);
            if (!wifiMgr.isWifiEnabled()) {

                Uri uri = Uri.parse("content://telephony/carriers/preferapn");
                Cursor mCursor = m_context.getContentResolver().query(uri, null,
                        null, null, null);

                if (mCursor != null && mCursor.moveToFirst()) {

                    strProxy = mCursor.getString(mCursor.getColumnIndex("proxy"));
                }
                if (mCursor != null) {
                    mCursor.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return strProxy;

    }
    long m_startPos =0;//开始位置
    /**
     * Added to the response's Content-Length to give the whole-file size, which is both reported
     * to the handler and used to compute the percent.
     */
    long m_curFileSize=0;//当前任务长度

    /**
     * Downloads URL into a .dat temp file, writing from startPos and counting curFileSize as
     * already done. The handler gets a first message, then percent updates, then a done message.
     * Unlike the other overload, the URL is used as given: no host rewriting, timeouts or cache
     * lookup.
     */
    public void connect(final Context context, final String URL, final int command, final Handler handler,Header[] headers,
			long startPos,long curFileSize) {

		m_context = context;
		strURL = URL;
		m_handler = handler;
		m_command = command;
        if(strURL != null){
		strURL = strURL.trim();
        }
		// Holds the whole trimmed URL here, so cache entries written by this path are keyed by the
		// full URL.
		m_short_url = strURL;
		
		m_startPos = startPos;
		m_curFileSize = curFileSize;

		new Thread() {
			byte[] responseBytes;
			Object[] retobj = new Object[2];

			public void run() {
				int connectNum = 0;

				while (true) {
					connectNum++;
					// Reached on the second pass, which only happens through a continue (a WML
					// reply); the count is reset to 0 before a redirect's continue.
					if (connectNum > MAXCONNEXTNUM) {
						m_client.getConnectionManager().shutdown();
						if (!m_isShowProgress) {
							Message mg = Message.obtain();
							mg.obj = "exception!网络有误，请确认网络设置正确或稍后重试";
							mg.what = m_command;
							mg.getData().putBoolean("wrongurl", true);
							if (m_handler != null) {
								m_handler.sendMessage(mg);
							}
						}
						return;
					}
					try {
						m_client = new DefaultHttpClient();
						if(m_iscanceled){
							return;
						}
						String conUrl;
						conUrl = strURL;
						String mProxy = getProxy();
						Log.e("proxy", "" + mProxy);
						if (mProxy != null &&mProxy.length() > 0) {
							// The APN proxy is always assumed to listen on port 80.
							HttpHost Proxy = new HttpHost(mProxy,80);
							m_client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,Proxy);
						}
						
						HttpGet get = new HttpGet(conUrl);

						get.setHeaders(headers);
						Log.e("httpurl", "" + conUrl);
						HttpResponse mresponse = m_client.execute(get);
						if (mresponse.getStatusLine().getStatusCode() == 200 || mresponse.getStatusLine().getStatusCode() == 206
								|| mresponse.getStatusLine()
										.getStatusCode() == TXKE_ERROR) {
							Header[] tmpHeads = mresponse
									.getHeaders("Content-Type");
							if (tmpHeads != null && tmpHeads.length > 0) {
								String tmpHead = tmpHeads[0].getValue();
								if (tmpHead != null) {
									// A WML Content-Type triggers continue; with MAXCONNEXTNUM at
									// 1, the next pass exceeds the limit and reports the network
									// error.
									if (tmpHead.indexOf("text/vnd.wap.wml") >= 0
											|| tmpHead
													.indexOf("application/vnd.wap.wmlc") >= 0) {
										continue;
									}
								}
							}

							HttpEntity entity = mresponse.getEntity();
							long length = entity.getContentLength();
							InputStream is = entity.getContent();

							boolean gizp= false;
							String contentEncoding = "";
                            tmpHeads = mresponse.getHeaders("Content-Encoding");
                            if (tmpHeads != null && tmpHeads.length > 0) {
                                contentEncoding = tmpHeads[0].getValue();
                            }
                            // The match is case-insensitive and by substring, so both "GZIP" and
                            // "x-gzip" set the flag.
                            if (contentEncoding != null && contentEncoding.toLowerCase().indexOf("gzip") != -1) {
                            	gizp = true;
                            }
							String strTempFileName;
							String strRealFileName;

							Header[] heads = mresponse.getHeaders("Content-Disposition");
							if (heads != null && heads.length > 0) {
								// FileEngine.getFileName receives the current URL (after any
								// redirect) plus the Content-Disposition value when present, or
								// null otherwise.
								strRealFileName = FileEngine.getFileName(
										strURL, heads[0].getValue());
							} else {
								strRealFileName = FileEngine.getFileName(
										strURL, null);
							}						
							// Data goes to the name plus ".dat"; the real name is only reported to
							// the handler in the first message.
							strTempFileName = strRealFileName + ".dat";
							
							// The folder string is appended straight after the storage root with
							// no separator, so mDownLoadFolder needs to start with one.
							String sDir = Environment.getExternalStorageDirectory().toString() + FileResources.FILE_DOWNLOAD;
							if (mDownLoadFolder != null && mDownLoadFolder.length() > 0) {
								sDir = Environment.getExternalStorageDirectory().toString() + mDownLoadFolder;
							}//if
							
							File f = new File(sDir);
							if (!f.exists()) {
								f.mkdirs();
							}
							// Canonical paths catch names that leave sDir. For example, a name of
							// "../x" resolves above sDir, so the IOException lands in the catch
							// below and becomes the network-error message.
							if (!isInsideFolder(f, new File(sDir, strTempFileName))
									|| !isInsideFolder(f, new File(sDir, strRealFileName))) {
								throw new IOException("invalid file name: " + strRealFileName);
							}

							long finishedSize = m_curFileSize;// 完成的文件大小
							// Worked example: 400 bytes already done and a Content-Length of 600
							// give totallength 1000.
							long totallength = length + finishedSize;// HTTP头上的长度
                            boolean isSend = true;
							Message mg;

							// isSend is always true here, so this branch runs exactly when
							// m_startPos is nonzero. A resumed download therefore sends only
							// first=false, not the size or the paths.
							if (m_startPos != 0 || !isSend) {// 不需要汇报文件大小
								mg = Message.obtain();
								mg.what = command;
								mg.getData().putBoolean("first", false);
								if (m_handler != null) {
									m_handler.sendMessage(mg);
								}
							} else {// 要汇报
								mg = Message.obtain();
								mg.what = command;
								mg.getData().putLong("length", totallength);
								mg.getData().putString("clientname",strRealFileName);
								mg.getData().putString("tempfile",sDir + "/"+ strTempFileName);
								mg.getData().putString("savefile",sDir + "/"+ strRealFileName);
								mg.getData().putString("URL", URL);
								mg.getData().putBoolean("first", true);
								if (m_handler != null) {
									m_handler.sendMessage(mg);
								}
							}
							if (is != null) {
								File file = new File(sDir,strTempFileName);
								// Mode "rw" opens an existing file without truncating it, so bytes
								// before m_startPos survive a resume.
								RandomAccessFile outputStream = new RandomAccessFile(file,"rw");
								try {
								outputStream.seek(m_startPos);
								byte[] buf = new byte[1024];
								int ch = -1;
								long count = finishedSize;
								while (( ch = is.read(buf))!=-1) {
									outputStream.write(buf, 0, ch);
									count = count+ch;
									// Cuts the file at count, while the bytes land from
									// m_startPos; the length and the write position agree only
									// when startPos equals curFileSize.
									outputStream.setLength(count);
									// Continuing the example: after 100 more bytes, count is 500
									// and the percent is 500/1000 = 0.5.
									float num = (float)count/totallength;

									if(!isCancel){
									mg = Message.obtain();
									mg.what = command;
									mg.getData().putFloat("percent", num);
									mg.getData().putLong("finishedSize",count);
									mg.getData().putBoolean("done", false);
									if (m_handler != null) {
										m_handler.sendMessage(mg);
									}
									}
								}//while
								} finally {
								outputStream.close();
								}
								if (gizp) {
									ByteArrayOutputStream bout = new ByteArrayOutputStream(
											1024);
									responseBytes = bout.toByteArray();
									bout.close();
								}
							}//if

							// Recorded for every accepted response, including the 543 case.
							HttpEngine.LAST_HTTPTIME = System
									.currentTimeMillis();
							if (mresponse.getStatusLine().getStatusCode() == TXKE_ERROR) {
								m_client.getConnectionManager().shutdown();
								is.close();
									HttpCacheManager.storeHttpCache(m_context,
											m_short_url, mOuttime,
											responseBytes);
								if (m_isShowProgress) {

									if (responseBytes != null) {
										ByteArrayInputStream bais = new ByteArrayInputStream(
												responseBytes);

									}

								}
							} else {

								// Headers are included only when setReturnHeader(true) was called;
								// otherwise retobj[0] stays null.
								if (m_isReturnHeader) {
									retobj[0] = mresponse.getAllHeaders();
								}

								retobj[1] = responseBytes;

								// The done message carries the .dat path under "file", together
								// with funengineid and the object array.
								mg = Message.obtain();
								mg.obj = retobj;
								mg.what = m_command;
								mg.getData().putBoolean("done", true);
								mg.getData().putInt("funengineid", m_engineid);
								mg.getData().putString("file",sDir + "/" + strTempFileName);
								if (m_handler != null) {
									m_handler.sendMessage(mg);
								}
								m_client.getConnectionManager().shutdown();
								is.close();

								// Positive mOuttime stores with that lifetime; 0 stores only when
								// a cache index was found earlier; the body is written after the
								// handler has been told.
								if (mOuttime > 0) {
									HttpCacheManager.storeHttpCache(m_context,
											m_short_url, mOuttime, responseBytes);

								} else if (mOuttime == 0 && mForceFresh != null) {
									HttpCacheManager.storeHttpCache(m_context,mForceFresh, responseBytes);
								}
							}
						} else {
							// 跟随重定向，重新计数连接次数
							Header[] locationHeads = mresponse.getHeaders("Location");
							// Because connectNum goes back to 0, every redirect gets a full
							// attempt, and only a non-redirect failure uses up the limit.
							if (locationHeads != null && locationHeads.length > 0) {
								String location = locationHeads[0].getValue();
								if (location != null) {
									strURL = location;
									connectNum = 0;
									continue;
								}
							}
							// Canceled requests end silently, without the error message.
							if(m_iscanceled){
								return;
							}
							// With MAXCONNEXTNUM at 1 this is never true, so a bad status goes
							// straight to the error report.
							if (connectNum < MAXCONNEXTNUM) {
								continue;
							}
							m_client.getConnectionManager().shutdown();
							if (!m_isShowProgress) {
								Message mg = Message.obtain();
								mg.obj = "exception!网络有误，请确认网络设置正确或稍后重试";
								mg.what = m_command;
								mg.getData().putBoolean("wrongurl", true);
								if (m_handler != null) {
									m_handler.sendMessage(mg);
								}
							}
							get.abort();
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("httperror",URL + "\r\n" + e.getMessage());
						// cancel() shuts the client down, which makes a blocked execute or read
						// throw into this catch; the m_iscanceled check then ends the thread
						// without an error message.
						m_client.getConnectionManager().shutdown();
						
						if(m_iscanceled){
							return;
						}
						if (connectNum < MAXCONNEXTNUM) {
							continue;
						}

							Message mg = Message.obtain();
							mg.obj = "exception!网络有误，请确认网络设置正确或稍后重试";
							mg.what = m_command;
							mg.getData().putBoolean("wrongurl", true);
							if (m_handler != null) {
								m_handler.sendMessage(mg);
							}
						}
					// Leaves the loop after a success or a reported failure; only continue starts
					// another pass.
					break;
				}
			}
		}.start();
	}

	/**
	 * Sends a GET when data is null, otherwise a POST with data as the body. On a cache hit, the
	 * done message is sent synchronously on the calling thread and no request is made.
	 */
	public void connect(final Context context, final String URL,final int command, final Handler handler, final byte[] data,final Header[] headers) {
		m_context = context;
		if (data == null) {
			conetStyle = GET_STYLE;
		} else {
			conetStyle = POST_STYLE;
		}


		if (m_isShowProgress) {
			m_ProgressDialog = new ProgressDialog(context);
			m_ProgressDialog.setMessage("正在连接");
			m_ProgressDialog.setIndeterminate(true);
			// Canceling the dialog runs cancel(), so the user can abort the request.
			m_ProgressDialog.setCancelable(true);//true设置可以终止的
			m_ProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							cancel();
							dialog.dismiss();
						}
					});

			m_ProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					// ToastInfo is shown only when it is non-empty at the moment the dialog
					// closes.
					if (ToastInfo != null && ToastInfo.length() > 0) {
						Toast.makeText(m_context, ToastInfo,  Toast.LENGTH_SHORT).show();
					}
					Log.e("taostinfo", ""+ ToastInfo);
				}
			});

			m_ProgressDialog.show();
		}//if

        strURL = URL;
		m_handler = handler;
		m_command = command;
        if(strURL != null){
		strURL = strURL.trim();
        }
		int pos = strURL.indexOf("http://");
		if (pos == 0) {
			String str = strURL.substring(pos + 7);
			int pos1 = str.indexOf("/");
			if (pos1 >= 0) {
				m_host = str.substring(0, pos1);
				m_short_url = str.substring(pos1);
			}else{
				m_host = str;
				m_short_url= "";
			}
		} else {
			m_host = SResources.HOST_NAME;
			m_short_url = strURL;
		}//if

		if (mOuttime == 0) {
			mForceFresh = HttpCacheManager.getHttpCacheIndex(m_context,m_short_url);
		} else {
			// Taken for any nonzero mOuttime: a non-empty cached body is returned as a done
			// message without touching the network.
			byte[] cachedData = HttpCacheManager.getCache(context,m_short_url);
			if (cachedData != null && cachedData.length > 0) {
				Object[] retobj = new Object[2];
				retobj[1] = cachedData;
				Message mg = Message.obtain();
				mg.obj = retobj;
				mg.what = m_command;
				mg.getData().putBoolean("done", true);
				mg.getData().putString("URL", URL);
				mg.getData().putInt("funengineid", m_engineid);

				if (m_handler != null) {
					m_handler.sendMessage(mg);
				}

				if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
					m_ProgressDialog.dismiss();
				}
				return;
			}
		}//if

		new Thread() {
			byte[] responseBytes;
			Object[] retobj = new Object[2];

			public void run() {

				int connectNum = 0;
				while (true) {
					connectNum++;
					if (connectNum > MAXCONNEXTNUM) {
						m_client.getConnectionManager().shutdown();
						if (m_isShowProgress) {
							Log.e("test", "m_isShowProgress =" + m_isShowProgress);
						} else {
							Message mg = Message.obtain();
							mg.obj = "exception!网络有误，请确认网络设置正确或稍后重试";
							mg.what = m_command;
							mg.getData().putBoolean("wrongurl", true);

							if (data != null) {
								mg.getData().putString("data", new String(data));
							}
							if (m_handler != null) {
								m_handler.sendMessage(mg);
							}
						}
						break;
					}
					try {
						HttpParams httpParams = new BasicHttpParams();
						// Connect timeout of 20 s and read timeout of 50 s; the download overload
						// sets neither.
						HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
						HttpConnectionParams.setSoTimeout(httpParams, 50000);
						m_client = new DefaultHttpClient(httpParams);
						if(m_iscanceled){
							return;
						}

						String mProxy = getProxy();
						Log.e("proxy", "" + mProxy);
						if (mProxy != null &&mProxy.length() > 0) {
							HttpHost httpproxy = new HttpHost(mProxy, 80);
	                        m_client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,httpproxy);
						}
						String temHost;
						// Hosts starting with "txk" are replaced by UiUtils.getHost, indexed by
						// attempt number from 0.
						if(m_host.startsWith("txk")){
							temHost = UiUtils.getHost(m_context, connectNum-1);
						}else{
							temHost = m_host;
						}
						String conUrl;
						// The URL is always rebuilt with http, on whichever host was chosen above.
						conUrl = "http://" + temHost + m_short_url;
						HttpGet get = null;
						HttpPost post = null;
						if (conetStyle == GET_STYLE) {
							get = new HttpGet(conUrl);
							get.setHeaders(headers);
							// When going through the APN proxy, the target host and port are also
							// sent in X-Online-Host.
							if (mProxy != null &&mProxy.length() > 0){
								get.setHeader("X-Online-Host",temHost + ":80");
							}

						} else {
							post = new HttpPost(conUrl);
							post.setHeaders(headers);
							if (mProxy != null &&mProxy.length() > 0){
								post.setHeader("X-Online-Host",temHost + ":80");
							}

							ByteArrayEntity entity = new ByteArrayEntity(data);

							// m_isFyAd selects a form-encoded body; otherwise the body is sent as
							// raw octets.
							if (m_isFyAd) {
								entity.setContentType("application/x-www-form-urlencoded");
							} else {
								entity.setContentType("application/octet-stream");
							}

							post.setEntity(entity);
						}//if
						Log.e("httpurl", "" + conUrl);
						HttpResponse mresponse = null;

						if (conetStyle == GET_STYLE) {
							mresponse = m_client.execute(get);
						} else {
							mresponse = m_client.execute(post);
						}
						if (mresponse.getStatusLine().getStatusCode() == 200 || mresponse.getStatusLine().getStatusCode() == 206|| mresponse.getStatusLine().getStatusCode() == TXKE_ERROR) 
						{
							Header[] tmpHeads = mresponse.getHeaders("Content-Type");
							if (tmpHeads != null && tmpHeads.length > 0) {
								String tmpHead = tmpHeads[0].getValue();
								if (tmpHead != null) {
									if (tmpHead.indexOf("text/vnd.wap.wml") >= 0|| tmpHead.indexOf("application/vnd.wap.wmlc")>= 0) {
										continue;
									}
								}
							}
							HttpEntity entity = mresponse.getEntity();
							long length = entity.getContentLength();
							InputStream is = entity.getContent();
							boolean gizp = false;
							String strGeo = "";
							String contentEncoding ="";
	                        tmpHeads = mresponse.getHeaders("Content-Encoding");
	                        if (tmpHeads != null && tmpHeads.length > 0) {
	                            contentEncoding = tmpHeads[0].getValue();
	                        }
	                        //判断是否为gzip压缩
	                        if (contentEncoding != null && contentEncoding.toLowerCase().indexOf("gzip") != -1) {
	                        	gizp = true;
	                        }

							// X_Geo is Base64 text that decodes as UTF-8 to "city:id:lat:lng"; for
							// example, "C:7:30.5:120.1" sets all four SResources fields.
							Header[] responseHeaders = mresponse.getHeaders("X_Geo");

							if (responseHeaders != null && responseHeaders.length > 0) {
								strGeo = responseHeaders[0].getValue();
							}

							// Values shorter than three characters are ignored.
							if (strGeo != null && strGeo.length() >= 3) {
								
								
								String geo = new String(Base64.decode(strGeo), "UTF-8");
                                
								String[] loc = geo.split(":");
								// Only a four-part value is applied; any other count leaves the
								// stored location unchanged.
								if (loc != null && loc.length == 4) {
									SResources.LOCATIONCITY = loc[0];
									SResources.LOCATIONCITYID = loc[1];
									SResources.LOCATIONCITYLAT = UiUtils.str2double(loc[2]);
									SResources.LOCATIONCITYLNG = UiUtils.str2double(loc[3]);
								}
							}
							// The new-version value is taken from the first response that has one
							// of three or more characters, and is never overwritten afterwards.
							if(SResources.X_newVersion == null || SResources.X_newVersion.length() < 1){
								String xnewvesion = "";
	                            responseHeaders = mresponse.getHeaders(SResources.HEADER_NewVersion);
	                            if (responseHeaders != null && responseHeaders.length > 0) {
	                                xnewvesion = responseHeaders[0].getValue();
	                            }
	                            if(xnewvesion != null && xnewvesion.length() >= 3){
	                                SResources.X_newVersion = xnewvesion;
	                            }
							}
							if (is != null) {
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								// Sends a progress message after every read of up to 64 bytes. An
								// unknown Content-Length makes getContentLength negative, so the
								// percent is negative, and it counts bytes before any gunzip.
								byte[] buf = new byte[64];
								int ch = -1;
								int count = 0;
								while ((ch = is.read(buf)) != -1) {
									baos.write(buf, 0, ch);
									count += ch;
									float num = (float) count / length;
									Message mg = Message.obtain();
									mg.what = command;
									mg.getData().putFloat("percent", num);
									mg.getData().putBoolean("done", false);
									if (m_handler != null) {
										m_handler.sendMessage(mg);
									}
								}
								// The whole received body is unzipped in memory only after it has
								// fully arrived.
								if (gizp) {
									ByteArrayInputStream bai = new ByteArrayInputStream(
											baos.toByteArray());
									GZIPInputStream inStream = new GZIPInputStream(
											bai);
									ByteArrayOutputStream bout = new ByteArrayOutputStream(
											1024);
									byte[] tembuf = new byte[1024];
									int read;
									while ((read = inStream.read(tembuf, 0,
											1024)) > 0) {
										bout.write(tembuf, 0, read);
									}
									responseBytes = bout.toByteArray();
									baos.close();
									bai.close();
									inStream.close();
									bout.close();
								} else {
									responseBytes = baos.toByteArray();
									baos.close();
								}//if

							}//if
							{
								// Session and expiry headers overwrite the HttpEngine statics on
								// every accepted response that carries them.
								Header[] xsidheader = mresponse.getHeaders("X_Sid");
								if (xsidheader != null && xsidheader.length > 0) {
									HttpEngine.X_SID = xsidheader[0].getValue();
								}

								Header[] expiredHeader = mresponse.getHeaders("X_Expired");
								if (expiredHeader != null && expiredHeader.length > 0) {
									HttpEngine.X_EXPIRED = expiredHeader[0].getValue();

								}
								HttpEngine.LAST_HTTPTIME = System.currentTimeMillis();
							}

							if (mresponse.getStatusLine().getStatusCode() == TXKE_ERROR) 
							{
								m_client.getConnectionManager().shutdown();
								is.close();
									HttpCacheManager.storeHttpCache(m_context,
											m_short_url, mOuttime,
											responseBytes);

								if (m_isShowProgress) {

									if (responseBytes != null) {
										ByteArrayInputStream bais = new ByteArrayInputStream(
												responseBytes);

									}
								}

							} else {
								// Unlike the download path, all headers are always returned, along
								// with the Content-Type under "type".
								retobj[0] = mresponse.getAllHeaders();
								retobj[1] = responseBytes;

								Message mg = Message.obtain();
								mg.obj = retobj;
								mg.what = m_command;
								mg.getData().putBoolean("done", true);

								mg.getData().putString("URL", URL);

								mg.getData().putInt("funengineid", m_engineid);

								tmpHeads = mresponse	.getHeaders("Content-Type");

								String strType = null;
								if (tmpHeads != null && tmpHeads.length > 0) {
									strType = tmpHeads[0].getValue();
								}

								mg.getData().putString("type", strType);

								if (m_handler != null) {
									m_handler.sendMessage(mg);
								}

								m_client.getConnectionManager().shutdown();
								is.close();

								// Follows the same store rules as the download path; the cache is
								// written after the handler has been told.
								if (mOuttime > 0) {
									HttpCacheManager.storeHttpCache(m_context,
											m_short_url, mOuttime,
											responseBytes);

								} else if (mOuttime == 0 && mForceFresh != null) {
									HttpCacheManager.storeHttpCache(m_context,
											mForceFresh, responseBytes);
								}
							}
						} else // loading erro
						{
							// No redirects are followed here: any status other than 200, 206 or
							// 543 counts as a failure.
							if(m_iscanceled){
								return;
							}
							if (connectNum < MAXCONNEXTNUM) {
								continue;
							}
							m_client.getConnectionManager().shutdown();
							if (!m_isShowProgress) {
								Message mg = Message.obtain();
								mg.obj = "exception!网络有误，请确认网络设置正确或稍后重试";
								mg.what = m_command;
								mg.getData().putBoolean("wrongurl", true);
								if (data != null) {
									mg.getData().putString("data", new String(data));
								}
								if (m_handler != null) {
									m_handler.sendMessage(mg);
								}
							}
							//这个请求是由get或post过来的
							if (conetStyle == GET_STYLE) {
								get.abort();
							} else {
								post.abort();
							}
						}
					} catch (Exception e) {
						m_client.getConnectionManager().shutdown();
						
						if(m_iscanceled){
							return;
						}
						
						if (connectNum < MAXCONNEXTNUM) {
							continue;
						}

						// When the progress dialog is shown, the failure flag key is "wrong";
						// otherwise it is "wrongurl", as everywhere else.
						if (m_isShowProgress) {
							Message mg = Message.obtain();
							mg.obj = "exception!网络有误，请确认网络设置正确或稍后重试";
							mg.what = m_command;
							mg.getData().putBoolean("wrong", true);
							if (data != null) {
								mg.getData().putString("data", new String(data));
							}

							if (m_handler != null) {
								m_handler.sendMessage(mg);
							}
						} else {
							Message mg = Message.obtain();
							mg.obj = "exception!网络有误，请确认网络设置正确或稍后重试";
							mg.what = m_command;
							mg.getData().putBoolean("wrongurl", true);
							if (data != null) {
								mg.getData().putString("data", new String(data));
							}
							if (m_handler != null) {
								m_handler.sendMessage(mg);
							}
						}//if
						e.printStackTrace();
					}
					break;
				}//while
				// Reached after every break; early returns on cancel skip it, but the dialog's
				// cancel listener has already dismissed the dialog.
				if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
					m_ProgressDialog.dismiss();
				}
			}//run
		}.start();
	}

	/**
	 * Appending the separator stops prefix tricks: with a base of "/sd/dl/", a file in "/sd/dl2/x"
	 * does not match, while "/sd/dl/x" does.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Sets both flags and, on the first call only, shuts down the current client to break off its
	 * connection; the thread then ends at its next m_iscanceled check.
	 */
	public void cancel() {
		isCancel = true; 
		if (!m_iscanceled) {
			m_iscanceled = true;
			if (m_client != null) {
				m_client.getConnectionManager().shutdown();// terminate the http request
			}
		}

	}

}
