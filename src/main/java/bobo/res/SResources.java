/*
 * Holds the app's shared static state: fixed server paths and constants, alongside mutable fields
 * for the channel, device ids, the current user, the located city and the pending new-version
 * header. Every field is static, so a value set anywhere is seen everywhere in the process, and
 * AdTest resets K_CHANNEL and X_newVersion around each case.
 */
package bobo.res;

import bobo.activity.R;
import bobo.entity.UserInfo;

/**
 * 全局的静态数据和常量
 */
public class SResources {
	// 服务器地址：以isTxke开头的地址带上身份信息头，主机由UiUtils.getHost换成hosts里的地址
	public static final String HOST_NAME = "http://txk.bobo.example";
	/**
	 * HOST_NAME begins with isTxke, so every link built on it, such as those from
	 * UiUtils.buildPicLink and buildRedirectUrl, falls under the rule above.
	 */
	public static final String isTxke = "http://txk";

	public static final String LINK_KEuLoginFindUserUrl = "/bobo/user/finduser.html";
	public static final String LINK_BUSINESS = "/bobo/business/list.html";
	public static final String LINK_WEATHER = "/bobo/weather/weather.html";
	public static final String LINK_CITY = "/bobo/city/list.html";
	public static final String LINK_ADVERTISE = "/bobo/ad/list.html";
	public static final String LINK_LOG = "/bobo/log/upload.html";
	public static final String LINK_GETFAIRADSTATICDATA = "/bobo/ad/fairadids.html";

	// 新版本信息的响应头，值为"version;link;force=N"
	public static final String HEADER_NewVersion = "X_NewVersion";

	public static final String K_VERSION = "2.0";
	public static String K_CHANNEL;
	public static String TTID;

	public static String PHONE_IMEI;
	public static String PHONE_IMSI;

	// 用户信息
	public static UserInfo userinfo;
	public static String CurUserName;
	public static String gender;
	public static String systemTime;

	// 定位信息
	public static String LOCATIONCITY;
	public static String LOCATIONCITYID;
	public static double LOCATIONCITYLAT;
	public static double LOCATIONCITYLNG;
	public static boolean isLocationChanged;

	/**
	 * X_newVersion holds the last HEADER_NewVersion value, with null meaning no update; in AdTest
	 * force=1 makes Home offer an exit and force=0 shows no prompt.
	 */
	public static String X_newVersion;

	// 天气图标，下标为天气图标编号
	public static final int[] img_t = { R.drawable.t_0, R.drawable.t_1,
			R.drawable.t_2, R.drawable.t_3, R.drawable.t_4, R.drawable.t_5,
			R.drawable.t_6, R.drawable.t_7, R.drawable.t_8, R.drawable.t_9,
			R.drawable.t_10, R.drawable.t_11, R.drawable.t_12, R.drawable.t_13,
			R.drawable.t_14, R.drawable.t_15, R.drawable.t_16, R.drawable.t_17,
			R.drawable.t_18, R.drawable.t_19, R.drawable.t_20, R.drawable.t_21,
			R.drawable.t_22, R.drawable.t_23, R.drawable.t_24, R.drawable.t_25,
			R.drawable.t_26, R.drawable.t_27, R.drawable.t_28, R.drawable.t_29,
			R.drawable.t_30, R.drawable.t_31, R.drawable.t_32, R.drawable.t_33,
			R.drawable.t_34, R.drawable.t_35, R.drawable.t_36, R.drawable.t_37,
			R.drawable.t_38, R.drawable.t_39, R.drawable.t_40, R.drawable.t_41,
			R.drawable.t_42, R.drawable.t_43, R.drawable.t_44, R.drawable.t_45,
			R.drawable.t_46, R.drawable.t_47 };
}
