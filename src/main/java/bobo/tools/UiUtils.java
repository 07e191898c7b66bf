/*
 * Collects stateless helpers the screens share: lenient number parsing, device and user details,
 * server links built on SResources.HOST_NAME, intents for SMS and for opening files, size and date
 * text, screen metrics and hex digests. None of them keeps state between calls, and the ones that
 * start activities launch them at once through the given Context.
 */
package bobo.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import bobo.activity.R;
import bobo.res.SResources;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Enumeration;

public class UiUtils {

	private static final String LINK_PIC = "/bobo/pic/getpic.html";
	private static final String LINK_REDIRECT = "/bobo/redirect.html";

	/************************* 数字转换 *********************************/
	/**
	 * null或空串为0，其余去掉两端空白后转换，不能转换时抛出NumberFormatException
	 */
	public static int str2int(String str) {
		if (str == null || str.length() < 1) {
			return 0;
		}
		// Trimming comes after the empty check, so " 42 " gives 42 while "4.2" or "abc" throws;
		// str2long, str2float and str2double follow the same rule.
		return Integer.parseInt(str.trim());
	}

	public static long str2long(String str) {
		if (str == null || str.length() < 1) {
			return 0;
		}
		return Long.parseLong(str.trim());
	}

	public static float str2float(String str) {
		if (str == null || str.length() < 1) {
			return 0;
		}
		return Float.parseFloat(str.trim());
	}

	public static double str2double(String str) {
		if (str == null || str.length() < 1) {
			return 0;
		}
		return Double.parseDouble(str.trim());
	}

	/************************* 手机信息 *********************************/
	public static String getIMEI(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		// A device without the id yields an empty string instead of null; getIMSI below does the
		// same.
		return imei == null ? "" : imei;
	}

	public static String getIMSI(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = tm.getSubscriberId();
		return imsi == null ? "" : imsi;
	}

	/**
	 * 当前登录的用户名，登录前为""
	 */
	public static String getCurUserName(Context context) {
		return SResources.CurUserName == null ? "" : SResources.CurUserName;
	}

	/**
	 * 手机基本信息：机型;系统版本;屏幕宽*高;IMSI
	 */
	public static String getBasicStr(Context context) {
		// With no IMSI the string ends in ";", e.g. MODEL;RELEASE;1080*1920;
		return new StringBuilder().append(Build.MODEL).append(";")
				.append(Build.VERSION.RELEASE).append(";")
				.append(getScreenWidth(context)).append("*")
				.append(getScreenHeight(context)).append(";")
				.append(getIMSI(context)).toString();
	}

	/************************* 服务器地址 *********************************/
	/**
	 * 第i个服务器主机，超出时取最后一个
	 */
	public static String getHost(Context context, int i) {
		String[] hosts = context.getResources().getStringArray(R.array.hosts);
		// Only the upper end is clamped: with 3 hosts, i = 5 returns hosts[2], while a negative i
		// or an empty array throws ArrayIndexOutOfBoundsException.
		if (i >= hosts.length) {
			i = hosts.length - 1;
		}
		return hosts[i];
	}

	/**
	 * 图片id在服务器上的地址
	 */
	public static String buildPicLink(String picId, int type) {
		// E.g. picId 5602 and type 1 give HOST_NAME + LINK_PIC + ?id=5602&type=1; a null id leaves
		// id empty.
		return new StringBuilder(SResources.HOST_NAME).append(LINK_PIC)
				.append("?id=").append(picId == null ? "" : picId)
				.append("&type=").append(type).toString();
	}

	/**
	 * 经服务器跳转到url的地址
	 */
	public static String buildRedirectUrl(String url) {
		String encoded = url;
		try {
			// Form encoding turns ":" into %3A, "/" into %2F and spaces into "+", which AdTest's
			// click check relies on; Java always supports UTF-8, so the raw url is not used in
			// practice.
			encoded = URLEncoder.encode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return new StringBuilder(SResources.HOST_NAME).append(LINK_REDIRECT)
				.append("?url=").append(encoded).toString();
	}

	/************************* 短信、文件 *********************************/
	public static void sendMessage(Context context, String number, String text) {
		Uri uri = Uri.parse("smsto:" + number);
		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		intent.putExtra("sms_body", text);
		context.startActivity(intent);
	}

	public static void openFile(File f, Context context) {
		Intent intent = new Intent();
		// NEW_TASK lets this start an activity from a Context that is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(f), getMIMEType(f));
		context.startActivity(intent);
	}

	public static String getMIMEType(File f) {
		String fName = f.getName();
		String end = fName.substring(fName.lastIndexOf(".") + 1).toLowerCase();
		if (end.equals("apk")) {
			return "application/vnd.android.package-archive";
		}
		return "*/*";
	}

	/**
	 * 文件大小文字，如 512b、12.5k、3.21M
	 */
	public static String getDirSize(long size) {
		DecimalFormat df = new DecimalFormat("#.##");
		// Units step at powers of 1024 and "#.##" drops trailing zeros: 1023 gives 1023b, 1536
		// gives 1.5k, 2048 gives 2k.
		if (size < 1024) {
			return size + "b";
		} else if (size < 1024 * 1024) {
			return df.format(size / 1024d) + "k";
		} else if (size < 1024 * 1024 * 1024) {
			return df.format(size / (1024d * 1024d)) + "M";
		}
		return df.format(size / (1024d * 1024d * 1024d)) + "G";
	}

	/************************* 屏幕 *********************************/
	/**
	 * 把图片设为屏幕宽度的1/n见方；height大于0时用它作高度
	 */
	public static void adjustImageView(Context context, ImageView view, int n,
			int height) {
		// E.g. a screen 1080 pixels wide with n = 3 gives 360; the view must already have layout
		// params, and n = 0 throws ArithmeticException.
		int width = getScreenWidth(context) / n;
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.width = width;
		params.height = height > 0 ? height : width;
		view.setLayoutParams(params);
	}

	public static int getScreenWidth(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.widthPixels;
	}

	public static int getScreenHeight(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.heightPixels;
	}

	public static float getScreenDensity(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.density;
	}

	/************************* 字符串 *********************************/
	/**
	 * 去掉前head个和后tail个字符
	 */
	public static String getSubString(String s, int head, int tail) {
		// E.g. ("abcdef", 1, 2) gives "bcd"; a head plus tail larger than the length throws
		// StringIndexOutOfBoundsException.
		return s.substring(head, s.length() - tail);
	}

	/**
	 * 搜索关键字：全角空格换成空格，去掉两端空白，连续空白合成一个空格
	 */
	public static String getChange(String str) {
		// The ideographic space is replaced before trim because trim removes only characters up to
		// U+0020; e.g. a leading ideographic space plus "a  b " becomes "a b".
		return str.replace('\u3000', ' ').trim().replaceAll("\\s+", " ");
	}

	/**
	 * 今天，如 12月16日 星期三
	 */
	public static String getChineseDayString() {
		String[] weeks = { "日", "一", "二", "三", "四", "五", "六" };
		Calendar c = Calendar.getInstance();
		// MONTH counts from 0, hence the + 1, and DAY_OF_WEEK runs from 1 for Sunday to 7, so
		// Sunday maps to weeks[0]; the default time zone applies.
		return (c.get(Calendar.MONTH) + 1) + "月" + c.get(Calendar.DAY_OF_MONTH)
				+ "日 星期" + weeks[c.get(Calendar.DAY_OF_WEEK) - 1];
	}

	/**
	 * 本机的IPv4地址，没有时为""
	 */
	public static String getLocalIpAddress() {
		try {
			Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces();
			// getNetworkInterfaces can return null when there are none, hence the check; the first
			// non-loopback IPv4 address in enumeration order wins, and IPv6 addresses are skipped.
			while (en != null && en.hasMoreElements()) {
				Enumeration<InetAddress> addrs = en.nextElement()
						.getInetAddresses();
				while (addrs.hasMoreElements()) {
					InetAddress addr = addrs.nextElement();
					if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
						return addr.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * SHA-1摘要的小写十六进制
	 */
	public static String SHA1(String text) throws NoSuchAlgorithmException,
			UnsupportedEncodingException {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		// The text is hashed as UTF-8 and hex-encoded as in MD5.toMd5, giving 40 lowercase
		// characters for the 20-byte digest.
		byte[] digest = md.digest(text.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16));
			sb.append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}
}
