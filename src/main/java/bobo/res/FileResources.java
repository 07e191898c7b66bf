/*
 * Holds shared names for the app's stored data as static fields: a config name with three keys,
 * paths for data files and download folders, and three cache time limits.
 */
package bobo.res;

public class FileResources {
	public static final String CONFIG = "config";
	public static final String FILE_PUSHAD = "/data/pushad.dat";
	public static final String CONFIG_STUTAS_TYPE = "stutas_type";
	public static final String CONFIG_STUTAS_SETCITY = "stutas_setcity";
	public static final String CONFIG_STUTAS_SETCITYID = "stutas_setcityid";
	/**
	 * Unlike the constants above, the fields from here down are not final, so any code may
	 * reassign them at run time and every later reader sees the new value.
	 */
	public static String FILE_AD = "/data/ad.dat";
	public static String FILE_WEATHER = "/data/weather.dat";
	public static String FILE_BUSINESS = "/data/business.dat";
	public static String FILE_LOCALSERVICE = "/data/";
	public static String FILE_CITY = "/data/city.dat";
	
	public static String FILE_LOG = "/data/log.dat";
	public static String FILE_USERINFO = "/data/txkeuserinfo.dat";

	public static String FILE_DOWNLOAD = "/bobo/download";

	public static String FILE_ADAPPDOWNLOAD = "/download";
	public static final int OUTTIME_AD = 0;
	public static final int OUTTIME_BUSINESS = 0;
	public static final int OUTTIME_WEATHER = 3;

	public static String FOLDER_FYAD = "/data/fyad";
}
