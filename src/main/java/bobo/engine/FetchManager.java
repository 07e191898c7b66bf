/*
 * Downloads a URL with an Apache HTTP GET and returns the body as bytes, unpacking gzip when the
 * server says so. getFromNet uses the system proxy while Wi-Fi is off and chooses request headers
 * by URL prefix. It rebuilds the target from the parsed host and path. After a 200 or 206 reply it
 * copies several response headers into static fields of SResources and HttpEngine. Any other
 * status returns null, and so does an exception raised before the body is stored.
 */
package bobo.engine;

import android.content.Context;
import android.net.Proxy;
import android.net.wifi.WifiManager;
import android.util.Log;

import bobo.res.SResources;
import bobo.tools.Base64;
import bobo.tools.UiUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class FetchManager {
	/**
	 * Sent as X_Username on prefixed requests. It starts empty, and no method in this class
	 * assigns it.
	 */
	private static String mUserName = "";

	/**
	 * The context is unused. A missing or unreadable file gives null, as FileEngine.readtobytes
	 * returns.
	 */
	public static byte[] getFromFile(Context mContext,String filePath) {
		return FileEngine.readtobytes(filePath);
	}

	/**
	 * Returns the system default proxy host only while Wi-Fi is disabled. With Wi-Fi on, or if the
	 * WifiManager call throws, the result is "". Proxy.getDefaultHost may return null, so callers
	 * must check for it.
	 */
	public static String getProxy(Context mContext) {
		String proxyStr = "";
		try {
			WifiManager wifiManager = (WifiManager) mContext
					.getSystemService(Context.WIFI_SERVICE);

			if (!wifiManager.isWifiEnabled()) {
				proxyStr = Proxy.getDefaultHost();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return proxyStr;
	}

	private static String[] parseUrl(String strURL) {
		String[] result = { "", "" };
		if (strURL != null) {
			String host = "";
			String shortUrl = "";
			if (strURL != null) {
				strURL = strURL.trim();
			}
			int pos1 = strURL.indexOf("http://");
			if (pos1 == 0) {
				String str = strURL.substring(pos1 + 7);
				int pos2 = str.indexOf("/");
				if (pos2 >= 0) {
					host = str.substring(0, pos2);
					shortUrl = str.substring(pos2);
				} else {
					host = str;
					shortUrl = "";
				}
			} else {
				host =SResources.HOST_NAME;
				shortUrl =strURL;
			}

			result[0] = host;
			result[1] = shortUrl;
		}

		return result;
	}

	private static boolean bnormalurl(String url) {
		boolean ret = true;
		if (url == null || url.length() < 1) {
			return ret = true;
		}
		int pos1 = url.indexOf("http://txk");
		if (pos1 == 0) {
			ret = false;
		} else {
			ret = true;
		}
		return ret;
	}

	private static Header[] getHeader(Context mContext,String url) {
		Header[] headers = null;
		if (bnormalurl(url)) {
			headers = new Header[] { new BasicHeader("Accept-Encoding",
					"gzip;q=1.0,identity;q=0.8") };
		} else {
			headers = new Header[] {
					new BasicHeader("Accept-Encoding",
							"gzip;q=1.0,identity;q=0.8"),
					new BasicHeader("X_UniqueId", UiUtils.getIMEI(mContext)),
					new BasicHeader("X_Version", "Android_"+SResources.K_VERSION),
					new BasicHeader("X_BasicStr",UiUtils.getBasicStr(mContext)),
					new BasicHeader("X_Sid", HttpEngine.X_SID), 
					new BasicHeader("X_Username", mUserName),
					new BasicHeader("X_CHANNEL",SResources.K_CHANNEL)};
		}
		return headers;
	}

	public static byte[] getFromNet(Context mContext,String url) {

		byte[] retData = null;
		HttpClient mClient = null;
		try {
			HttpParams httpParams = new BasicHttpParams();
			// 30 seconds both to connect and to wait between socket reads.
			HttpConnectionParams.setConnectionTimeout(httpParams, 30 * 1000);
			HttpConnectionParams.setSoTimeout(httpParams, 30 * 1000);
			mClient = new DefaultHttpClient(httpParams);

			String proxy = getProxy(mContext);
			Log.e("proxy", proxy + "");
			if (proxy != null && proxy.length() > 0) {
				// The proxy is always contacted on port 80.
				HttpHost httpproxy = new HttpHost(proxy, 80);
				mClient.getParams().setParameter(
						ConnRoutePNames.DEFAULT_PROXY, httpproxy);
			}
			final Header[] headers = getHeader(mContext,url);

			String[] hostUrl = parseUrl(url);

			String host = hostUrl[0];
			String shortUrl = hostUrl[1];

			if (host.startsWith("txk")) {
				host = UiUtils.getHost(mContext,0);
			}

			String conUrl = "http://" + host + shortUrl;

			HttpGet get = new HttpGet(conUrl);
			get.setHeaders(headers);

			// When a proxy is used, X-Online-Host names the real target host and port.
			if (proxy != null && proxy.length() > 0) {
				get.setHeader("X-Online-Host", host + ":80");
			}

			HttpResponse response = mClient.execute(get);

			int responsCode = response.getStatusLine().getStatusCode();
			// Any status other than 200 or 206 aborts the request and leaves retData null.
			if (responsCode != 200 && responsCode != 206) {
				get.abort();
				mClient.getConnectionManager().shutdown();
			} else {

				final HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();

				String strGeo = "";
				Header[] responseHeader = response.getHeaders("X_Geo");
				if (responseHeader != null && responseHeader.length > 0) {
					strGeo = responseHeader[0].getValue();
				}

				// X_Geo holds Base64 of UTF-8 text with four colon-separated fields, stored as
				// city, city id, latitude and longitude. A different field count is ignored, and
				// so are values shorter than 3 characters.
				if (strGeo != null && strGeo.length() >= 3) {
					String geo = new String(Base64.decode(strGeo), "UTF-8");

					String[] loc = geo.split(":");
					if (loc != null && loc.length == 4) {
						SResources.LOCATIONCITY = loc[0];
						SResources.LOCATIONCITYID = loc[1];
						SResources.LOCATIONCITYLAT = UiUtils
								.str2double(loc[2]);
						SResources.LOCATIONCITYLNG = UiUtils
								.str2double(loc[3]);
					}

				}

				// The version header is stored only while SResources.X_newVersion is still empty.
				// The first value of 3 or more characters then stays for the rest of the process.
				if (SResources.X_newVersion == null
						|| SResources.X_newVersion.length() < 1) {
					String newVersion = "";
					responseHeader = response
							.getHeaders(SResources.HEADER_NewVersion);
					if (responseHeader != null && responseHeader.length > 0) {
						newVersion = responseHeader[0].getValue();
					}

					if (newVersion != null && newVersion.length() >= 3) {
						SResources.X_newVersion = newVersion;
					}
				}

				String contentEncoding = "";
				responseHeader = response.getHeaders("Content-Encoding");
				if (responseHeader != null && responseHeader.length > 0) {
					contentEncoding = responseHeader[0].getValue();
				}

				boolean gizp = false;
				// The check ignores case and matches anywhere in the header value, so "x-gzip"
				// also counts.
				if (contentEncoding != null && contentEncoding.toLowerCase().indexOf("gzip") != -1) {
					gizp = true;
				}

				if (is != null) {

					// The raw body is buffered in full first. A gzipped body is then inflated from
					// memory in reads of up to 1024 bytes, until a read returns 0 or -1.
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buf = new byte[1024];
					int ch = -1;
					while ((ch = is.read(buf)) != -1) {
						baos.write(buf, 0, ch);
					}

					if (gizp) {

						ByteArrayInputStream byteStream = new ByteArrayInputStream(
								baos.toByteArray());
						InputStream inStream = new GZIPInputStream(byteStream);
						buf = new byte[1024];
						int offset = 0;
						int total = buf.length;
						ByteArrayOutputStream bout = new ByteArrayOutputStream(
								total);
						while (true) {
							int read = inStream.read(buf, offset, total);
							if (read <= 0) {
								break;
							}
							bout.write(buf, 0, read);
						}

						retData = bout.toByteArray();

						baos.close();
						byteStream.close();
						inStream.close();
						bout.close();
					} else {
						retData = baos.toByteArray();
						baos.close();
					}
				}
				// Every successful response that carries them replaces the session id and expiry
				// statics in HttpEngine. LAST_HTTPTIME is set to the time this response was
				// handled.
				Header[] sessionID = null;
				sessionID = response.getHeaders("X_Sid");
				if (sessionID != null && sessionID.length > 0) {

					HttpEngine.X_SID = sessionID[0].getValue();
				}

				Header[] overTime = null;
				overTime = response.getHeaders("X_Expired");
				if (overTime != null && overTime.length > 0) {

					HttpEngine.X_EXPIRED = overTime[0].getValue();
				}

				HttpEngine.LAST_HTTPTIME = System.currentTimeMillis();

				mClient.getConnectionManager().shutdown();
				is.close();
			}

		} catch (Exception e) {
			 // Errors are logged with the URL and swallowed. retData is returned as it stands, so
			 // it is non-null only if the body was already stored.
			 Log.e("httperror", url + "\r\n" + e.getMessage());
			mClient.getConnectionManager().shutdown();
			e.printStackTrace();
		}

		return retData;
	}

}
