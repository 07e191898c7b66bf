/*
 * Loads cached home-screen data (ads, weather, business categories, local-service categories and
 * cities) from files under the app's files directory into public lists, and requests fresh copies
 * over HTTP. Each init method parses its cache, posts an internal INIT_* message to the private
 * handler and may start a download. HttpEngine replies to the same handler with a MSGWHAT_* code;
 * UIHandler then parses the bytes, rewrites the cache, replaces the list contents and forwards an
 * empty message to the observer registered under HOME or LOCAL_SERVICE. Search, key-list and
 * category-layout helpers read the loaded boboList, and user actions become XML log items that are
 * posted at once or queued in a log file.
 */
package bobo.functionEngine;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import bobo.engine.FileEngine;
import bobo.engine.HttpEngine;
import bobo.entity.Ad;
import bobo.entity.BoboCategory;
import bobo.entity.Business;
import bobo.entity.City;
import bobo.entity.Logs;
import bobo.entity.TAdList;
import bobo.res.FileResources;
import bobo.res.SResources;
import bobo.tools.UiUtils;
import bobo.weather.TWeather;
import bobo.weather.TWeatherList;
import bobo.xmlParsing.BoboCategoryXmlParser;
import bobo.xmlParsing.CityXmlParser;
import bobo.xmlParsing.TAdXmlParser;
import bobo.xmlParsing.WeatherXmlParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Construct on a thread with a Looper: the handler field is created during construction, and a
 * no-argument Handler binds to the current thread's Looper.
 */
public class HomeEngine {
	private Context m_context;

	/**
	 * INIT_* codes are only sent to this class's own handler, to tell the observer that cached
	 * data is ready. No value here equals any MSGWHAT_* code, which is why one switch can handle
	 * both kinds of message.
	 */
	public static final int FUNENGINE_HOME_ID = 12;
	private final static int INIT_WEATHER = 200; // 初始化天气
	private final static int INIT_BUSINESS = 201; // 商家数据解析
	private final static int INIT_LOCALSERVICE = 202;// 本地生活服务
	private final static int INIT_CITY = 203; // init city

	public final static String HOME = "home"; // 首页
	public final static String BUSINESS_INFO = "business_info";
	public final static String SEARCH = "search"; // 搜索
	public final static String HISTORY = "history";
	public final static String LOCAL_SERVICE = "localservice";

	/**
	 * MSGWHAT_* codes go to HttpEngine as request ids, come back on the reply, and are forwarded
	 * unchanged to observers as empty messages.
	 */
	public final static int MSGWHAT_WEATHER = 1;
	public final static int MSGWHAT_BUSINESS = 2;
	public final static int MSGWHAT_LOG = 4;
	public final static int MSGWHAT_HOME_LOG = 5;
	public final static int MSGWHAT_DOWNLOAD = 6;
	public final static int MSGWHAT_AD = 7;
	public final static int MSGWHAT_LOCALSERVICE = 8;
	public final static int MSGWHAT_CITY = 9;
	public final static int MSGWHAT_WRONG = 10;

	private final static int INIT_AD = 17; // init ad

	public final static int REFRESH_CATEGORY = 13;
	public final static int REFRESH_BUSINESS = 11;

	public String m_datadir;
	/**
	 * Maps a screen key to its Handler. Only HOME and LOCAL_SERVICE are looked up in this class.
	 */
	private HashMap<String, Handler> mObserverList;
	public TWeather weather;
	public List<BoboCategory> boboList;
	public List<Business> searchList;
	public List<TAdList> mADList;
	public List<String> keyList; // key list
	public List<String> keyPinyinList; // pinyin key list
	public BoboCategory category;
	public List<BoboCategory> localCateList;
	public List<BoboCategory> otherLocalCateList;
	public List<City> cityList;
	/**
	 * Last item built by submitdLog; cleared when a posted item gets its reply.
	 */
	private String logItem = null;
	/**
	 * Batch read by submitLogRec, held until its reply so it can be written back when the reply
	 * reports "wrongurl".
	 */
	private String savedLog = null;
	/**
	 * URL of the newest local-service request; replies with any other URL are ignored.
	 */
	private String localServiceUrl = null;
	public String locId;
	/**
	 * Static, so the choice between localCateList and otherLocalCateList is shared by every
	 * instance.
	 */
	public static boolean isOtherCity = false;
	public String[] blogSortNum;

	public HomeEngine(Context context) {
		m_context = context;
		m_datadir = m_context.getFilesDir().getAbsolutePath();
		mObserverList = new HashMap<String, Handler>();
		boboList = new ArrayList<BoboCategory>();
		searchList = new ArrayList<Business>();
		mADList = new ArrayList<TAdList>();
		keyList = new ArrayList<String>();
		keyPinyinList = new ArrayList<String>();
		category = new BoboCategory();
		localCateList = new ArrayList<BoboCategory>();
		otherLocalCateList = new ArrayList<BoboCategory>();
		cityList = new ArrayList<City>();

	}

	/**
	 * Rejects a null or empty key and a null handler. The first handler registered under a key
	 * wins; later calls with that key are ignored until removeObserver frees it.
	 */
	public void setObserver(String key, Handler handler) {
		if (key == null || !(key.length() >= 1)
				|| handler == null) {
			return;
		}
		if (mObserverList != null && !mObserverList.containsKey(key)) {
			mObserverList.put(key, handler);
		}
	}

	public void removeObserver(String key) {
		if (mObserverList != null && key != null) {
			mObserverList.remove(key);
		}
	}

	/************************* AD information *********************************/
	/**
	 * 广告的初始化
	 * 
	 * @param isHome
	 */
	public void initAd(boolean isHome) {
		String filepath = m_context.getFilesDir() + FileResources.FILE_AD;
		String content = FileEngine.read(filepath);
		List<TAdList> temList = null;
		// With no cached file, no INIT_AD is posted, so the observer hears only from the download,
		// if one starts.
		if (content != null && content.length() > 0) {
			InputStream in = new ByteArrayInputStream(content.getBytes());
			temList = new TAdXmlParser().getTAd(in);
			if (temList != null && temList.size() > 0) {
				mADList.clear();
				mADList.addAll(temList);
			}
			// Posted even when parsing failed, so the home screen redraws with whatever mADList
			// already held.
			Message msg = Message.obtain();
			msg.what = INIT_AD;
			handler.sendMessage(msg);
		}
		// Downloads when the cache is older than OUTTIME_AD or produced no ads, but only for the
		// home screen.
		if (FileEngine.isOutDate(filepath, FileResources.OUTTIME_AD) || temList == null
				|| temList.size() < 1) {
			if (isHome) {
				downloadAd();
			}

		}
	}

	public void downloadAd() {
		String url = new StringBuilder(SResources.HOST_NAME)
				.append(SResources.LINK_ADVERTISE).toString();
		// The reply comes back on handler with what = MSGWHAT_AD. The last argument is the
		// progress flag that downloadLocalService passes as isshowprogress.
		HttpEngine.getHttpEngine().begineGet(url, MSGWHAT_AD, handler,
				m_context, false);
	}

	/************************* weather information ****************************/

	public void initWeather() {
		String filepath = m_context.getFilesDir() + FileResources.FILE_WEATHER;
		String content = FileEngine.read(filepath);
		TWeatherList tempWeatherList = null;
		if (content != null && content.length() > 0) {
			InputStream in = new ByteArrayInputStream(content.getBytes());
			// A parse error is only printed; tempWeatherList stays null, which forces the download
			// below.
			try {
				tempWeatherList = new WeatherXmlParser().loadWeatherList(in);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
			if (tempWeatherList != null) {
				// Only the first entry of the parsed list is kept.
				weather = tempWeatherList.getWeather(0);
			}
			Message msg = Message.obtain();
			msg.what = INIT_WEATHER;
			handler.sendMessage(msg);
		}

		// Also refreshes when SResources.isLocationChanged is set, even if the cache is fresh.
		if (FileEngine.isOutDate(filepath, FileResources.OUTTIME_WEATHER) || tempWeatherList == null
				|| SResources.isLocationChanged) {
			downloadWeather();
		}

	}

	public void downloadWeather() {
		String url = new StringBuilder(SResources.HOST_NAME)
				.append(SResources.LINK_WEATHER).toString();
		HttpEngine.getHttpEngine().begineGet(url, MSGWHAT_WEATHER, handler,
				m_context, false);
	}

	/********************************* business information ***********************************/
	/**
	 * 初始化业务数据
	 */
	public void parseBusiness() {
		String filepath = m_context.getFilesDir() + FileResources.FILE_BUSINESS;
		// Fills boboList from the cache without posting a message or downloading; initBusiness
		// then reads the ts and locId of its first category.
		byte[] byteData = FileEngine.readtobytes(filepath);
		if (byteData != null && byteData.length > 0) {
			InputStream in = new ByteArrayInputStream(byteData);
			List<BoboCategory> itemList = new BoboCategoryXmlParser(m_context)
					.getCategory(in);
			if (itemList != null) {
				boboList.clear();
				boboList.addAll(itemList);
				long unixCurTime = 0;
				unixCurTime = UiUtils.str2long(boboList.get(0).ts);
				String locId = "";
				locId = boboList.get(0).locId;
			}
		}

	}

	/**
	 * 本地缓存无数据和更新业务数据，需要更新
	 */
	public void initBusiness() {
		long unixCurTime = 0;
		String locId = "";
		// With boboList empty the request carries ts=0 and an empty locId, e.g.
		// "...?ts=0&type=public&locId=".
		if (boboList.size() > 0) {
			unixCurTime = UiUtils.str2long(boboList.get(0).ts);
			locId = boboList.get(0).locId;
		}
		Message msg = Message.obtain();
		// Posted before the download starts, so the observer can draw the cached list first.
		msg.what = INIT_BUSINESS;
		handler.sendMessage(msg);
		downloadBusiness(unixCurTime, locId);
	}

	public void downloadBusiness(long unixCurTime, String locId) {
		if (locId == null) {
			locId = "";
		}
		String url = new StringBuilder(SResources.HOST_NAME)
				.append(SResources.LINK_BUSINESS).toString();
		// Values are appended without URL encoding; ts=0 with locId "12" gives
		// "?ts=0&type=public&locId=12".
		url = new StringBuilder(url).append("?ts=").append(unixCurTime)
				.append("&type=").append("public").append("&locId=")
				.append(locId).toString();
		HttpEngine.getHttpEngine().begineGet(url, MSGWHAT_BUSINESS, handler,
				m_context, false);
	}

	/****************************** local service information ***************************************/
	public void getLocalService(String locId, Context context) {
		// The field locId also names the cache file the handler writes when the reply arrives, so
		// it must match the request made below.
		this.locId = locId;
		long unixCurTime = 0;
		boolean isshowprogress = true;
		// Each location has its own cache file: files dir + FILE_LOCALSERVICE + locId + ".dat".
		String filepath = m_context.getFilesDir()
				+ FileResources.FILE_LOCALSERVICE + locId + ".dat";
		byte[] byteData = FileEngine.readtobytes(filepath);
		if (byteData != null && byteData.length > 0) {
			InputStream in = new ByteArrayInputStream(byteData);
			List<BoboCategory> itemList = new BoboCategoryXmlParser(m_context)
					.getCategory(in);
			// If parsing returns null, the selected list keeps its previous contents, and the ts
			// check below reads those.
			if (itemList != null) {
				if (isOtherCity) {
					otherLocalCateList.clear();
					otherLocalCateList.addAll(itemList);
				} else {
					localCateList.clear();
					localCateList.addAll(itemList);
				}
				Message msg = Message.obtain();
				msg.what = INIT_LOCALSERVICE;
				handler.sendMessage(msg);
			}
			// The progress indicator is shown only when the selected list is still empty; a
			// missing cache therefore gives ts 0 and a visible progress indicator.
			if (isOtherCity) {
				if (otherLocalCateList.size() > 0) {
					unixCurTime = UiUtils.str2long(otherLocalCateList.get(0).ts);
					isshowprogress = false;
				}
			} else {
				if (localCateList.size() > 0) {
					unixCurTime = UiUtils.str2long(localCateList.get(0).ts);
					isshowprogress = false;
				}
			}
		} else {
			isshowprogress = true;
		}
		downloadLocalService(unixCurTime, locId, isshowprogress, context);
	}

	public void downloadLocalService(long unixCurTime, String locId,
			boolean isshowprogress, Context context) {
		String url = new StringBuilder(SResources.HOST_NAME)
				.append(SResources.LINK_BUSINESS).toString();
		// Uses the same endpoint as downloadBusiness with type=local; locId is added only when
		// non-empty, e.g. ts=0 and no locId gives "?ts=0&type=local".
		url = new StringBuilder(url).append("?ts=").append(unixCurTime)
				.append("&type=").append("local").toString();
		if (locId != null && locId.length() > 0) {
			url = new StringBuilder(url).append("&locId=").append(locId)
					.toString();
		}
		// Set before the request starts, so the URL comparison in the handler sees this request.
		localServiceUrl = url;
		HttpEngine.getHttpEngine().begineGet(url, MSGWHAT_LOCALSERVICE,
				handler, context, isshowprogress);
	}

	/*************************** city information ********************************************/
	public void initCity() {
		String filepath = m_context.getFilesDir() + FileResources.FILE_CITY;
		byte[] byteData = FileEngine.readtobytes(filepath);
		if (byteData != null && byteData.length > 0) {
			InputStream in = new ByteArrayInputStream(byteData);
			List<City> temllist = new CityXmlParser().getCity(in);
			if (temllist != null) {
				cityList.clear();
				cityList.addAll(temllist);
				Message msg = Message.obtain();
				msg.what = INIT_CITY;
				handler.sendMessage(msg);
			}
		}
		// Unlike ads and weather, the city list is downloaded on every call, whether or not the
		// cache was read.
		downloadCity();
	}

	public void downloadCity() {
		String url = new StringBuilder(SResources.HOST_NAME)
				.append(SResources.LINK_CITY).toString();
		HttpEngine.getHttpEngine().begineGet(url, MSGWHAT_CITY, handler,
				m_context, false);
	}

	/************************************* log information ********************************/
	/**
	 * 提交log：首页/发送
	 */
	public void submitLogRec() {
		String filepath = m_context.getFilesDir() + FileResources.FILE_LOG;
		// The queued view items are read, the file is deleted and the whole batch is posted as one
		// list.
		savedLog = FileEngine.read(filepath);

		if (savedLog != null && savedLog.length() > 0) {
			FileEngine.delete(filepath);
			postLog(savedLog, MSGWHAT_HOME_LOG);
		}
	}

	/**
	 * Builds a log item; view logs are stored locally, the others are posted.
	 * 
	 * @param log
	 */
	public void submitdLog(Logs log) {

		Calendar date = Calendar.getInstance();
		// Timestamps are in whole seconds since the epoch.
		long unixCurTime = date.getTimeInMillis() / 1000;
		int type = log.type;
		// A type of zero or below produces no log at all.
		if (type > 0) {
			switch (type) {
			case 1:// view
				logItem = "<item type=\"view\"><itemId>" + log.itemId
						+ "</itemId><tagId>" + log.tagId + "</tagId><itemNum>"
						+ log.itemNum + "</itemNum><tagNum>" + log.tagNum
						+ "</tagNum><created>" + unixCurTime
						+ "</created></item>";
				break;
			case 2:// keyword
				// Only the search key and SMS content are escaped with TextUtils.htmlEncode, e.g.
				// key "a&b" becomes "<key>a&amp;b</key>"; the other fields are inserted raw.
				logItem = "<item type=\"search\"><key>" + TextUtils.htmlEncode(log.key) + "</key><hit>"
						+ log.hit + "</hit><created>" + unixCurTime
						+ "</created></item>";
				break;
			case 3:// sms
				logItem = "<item type=\"sms\"><number>" + log.number
						+ "</number><content>" + TextUtils.htmlEncode(String.valueOf(log.content)) + "</content><created>"
						+ unixCurTime + "</created></item>";
				break;
			case 4:// phone
				logItem = "<item type=\"phone\"><number>" + log.number
						+ "</number><created>" + unixCurTime + "</created></item>";
				break;
			case 5:// ad
				logItem = "<item type=\"ad\"><id>" + log.id + "</id><created>"
						+ unixCurTime + "</created></item>";
				break;
			default:
				break;
			}
			// View items are queued in FILE_LOG until submitLogRec sends them; every other type is
			// posted at once with MSGWHAT_LOG.
			if (type != 1) {
				postLog(logItem, MSGWHAT_LOG);
			} else {
				String filepath = m_context.getFilesDir()
						+ FileResources.FILE_LOG;
				String fileStr = FileEngine.read(filepath);
				// Appends to a non-empty file and otherwise writes a new file holding just this
				// item.
				if (fileStr != null && fileStr.length() > 0) {
					FileEngine.write(filepath, logItem, true);
				} else {
					FileEngine.write(filepath, logItem, false);
				}
			}

		}
	}

	public void postLog(String content, int msgWhat) {
		// Wraps the items as a list, e.g. "<item .../>" becomes "<list><item .../></list>", and
		// sends them as UTF-8 bytes.
		String markStart = "<list>", markEnd = "</list>";
		byte[] databytes = null;
		StringBuffer buffer = new StringBuffer(content);
		StringBuffer newStr = buffer.insert(0, markStart);
		newStr.append(markEnd);
		try {
			databytes = newStr.toString().getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String url = new StringBuilder(SResources.HOST_NAME)
				.append(SResources.LINK_LOG).toString();
		HttpEngine.getHttpEngine().beginePost(url, databytes, msgWhat, handler,
				m_context, false);
	}

	/**
	 * Each reply is read as a Bundle flag "done" plus msg.obj as an Object[] whose index 1 holds
	 * the response bytes.
	 */
	private final class UIHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case INIT_AD:
				Handler adObserver = mObserverList.get(HOME);
				if (adObserver != null) {
					adObserver.sendEmptyMessage(MSGWHAT_AD);
				}
				break;
			case MSGWHAT_AD:
				if (msg.getData().getBoolean("done")) {
					byte[] data = (byte[]) ((Object[]) msg.obj)[1];
					// The ad cache is rewritten only when the parse gives at least one ad, but the
					// observer is notified whenever data arrived.
					if (data != null && data.length > 0) {
						// save the extra ad information;
						InputStream in = new ByteArrayInputStream(data);
						List<TAdList> temList = new TAdXmlParser().getTAd(in);
						if (temList != null && temList.size() > 0) {
							mADList.clear();
							mADList.addAll(temList);
							String adFilePath = m_context.getFilesDir()
									+ FileResources.FILE_AD;
							FileEngine.writebytes(adFilePath, data);
						}
						Handler obHandler = mObserverList.get(HOME);
						if (obHandler != null) {
							obHandler.sendEmptyMessage(MSGWHAT_AD);
						}
					}
				}
				break;
			case INIT_WEATHER:
				Handler weatherObserver = mObserverList.get(HOME);
				if (weatherObserver != null) {
					weatherObserver.sendEmptyMessage(MSGWHAT_WEATHER);
				}
				break;
			case MSGWHAT_WEATHER:
				if (msg.getData().getBoolean("done")) {
					byte[] bytes = (byte[]) ((Object[]) msg.obj)[1];
					InputStream stream = new ByteArrayInputStream(bytes);
					TWeatherList tempWeatherList = null;
					try {
						tempWeatherList = new WeatherXmlParser()
								.loadWeatherList(stream);
					} catch (IOException e) {
						e.printStackTrace();
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					}
					// The weather cache is written only when the parse succeeded; the observer is
					// told either way, and an unchanged weather field keeps its old value.
					if (tempWeatherList != null) {
						weather = tempWeatherList.getWeather(0);
						FileEngine.writebytes(m_datadir
								+ FileResources.FILE_WEATHER, bytes);
					}
					Handler tHandler = mObserverList.get(HOME);
					if (tHandler != null) {
						tHandler.sendEmptyMessage(MSGWHAT_WEATHER);
					}
				}
				break;
			case INIT_BUSINESS:
				Handler businessObserver = mObserverList.get(HOME);
				if (businessObserver != null) {
					businessObserver.sendEmptyMessage(MSGWHAT_BUSINESS);
				}
				break;
			case MSGWHAT_BUSINESS:
				if (msg.getData().getBoolean("done")) {
					byte[] bytes = (byte[]) ((Object[]) msg.obj)[1];
					InputStream stream = new ByteArrayInputStream(bytes);
					List<BoboCategory> temllist = new BoboCategoryXmlParser(
							m_context).getCategory(stream);
					// A null or empty business list leaves boboList and the cache untouched, and
					// no observer is notified.
					if (temllist != null && temllist.size() > 0) {
						String filepath = m_context.getFilesDir()
								+ FileResources.FILE_BUSINESS;
						FileEngine.writebytes(filepath, bytes);

						boboList.clear();
						boboList.addAll(temllist);
						Handler tHandler = mObserverList.get(HOME);
						if (tHandler != null) {
							tHandler.sendEmptyMessage(MSGWHAT_BUSINESS);
						}
					}
				}
				break;
			case INIT_LOCALSERVICE:
				Handler hanlder = mObserverList.get(LOCAL_SERVICE);
				if (hanlder != null) {
					hanlder.sendEmptyMessage(MSGWHAT_LOCALSERVICE);
				}
				break;
			case MSGWHAT_LOCALSERVICE:
				// Only the reply to the latest request is taken; one for a city left before it
				// arrived is dropped.
				if (msg.getData().getBoolean("done") && msg.getData().getString("URL").equals(localServiceUrl)) {
					byte[] bytes = (byte[]) ((Object[]) msg.obj)[1];
					InputStream stream = new ByteArrayInputStream(bytes);
					List<BoboCategory> temllist = new BoboCategoryXmlParser(
							m_context).getCategory(stream);
					// Unlike the business case, an empty list is accepted here and replaces both
					// the cache and the selected list.
					if (temllist != null) {
						// The file name uses the field locId, the one from the newest
						// getLocalService call, which the URL check ties to this reply.
						String filepath = m_context.getFilesDir()
								+ FileResources.FILE_LOCALSERVICE + locId
								+ ".dat";
						FileEngine.writebytes(filepath, bytes);
						if (isOtherCity) {
							otherLocalCateList.clear();
							otherLocalCateList.addAll(temllist);
						} else {
							localCateList.clear();
							localCateList.addAll(temllist);
						}

					}
					Handler tHandler = mObserverList.get(LOCAL_SERVICE);
					if (tHandler != null) {
						tHandler.sendEmptyMessage(MSGWHAT_LOCALSERVICE);
					}
				} else {
					// When the reply is not accepted, MSGWHAT_WRONG is forwarded only if the
					// Bundle's "wrong" flag is set; any other rejected reply is dropped without
					// notice.
					if (msg.getData().getBoolean("wrong")) {
						Handler tHandler = mObserverList.get(LOCAL_SERVICE);
						if (tHandler != null) {
							tHandler.sendEmptyMessage(MSGWHAT_WRONG);
						}
					}
				}
				break;
			case INIT_CITY:
				Handler cityObserver = mObserverList.get(LOCAL_SERVICE);
				if (cityObserver != null) {
					cityObserver.sendEmptyMessage(MSGWHAT_CITY);
				}
				break;
			case MSGWHAT_CITY:
				if (msg.getData().getBoolean("done")) {
					byte[] bytes = (byte[]) ((Object[]) msg.obj)[1];
					InputStream stream = new ByteArrayInputStream(bytes);
					List<City> temllist = new CityXmlParser().getCity(stream);
					// The city cache and list are replaced only when parsing returns a list; only
					// then is the observer notified.
					if (temllist != null) {
						String filepath = m_context.getFilesDir()
								+ FileResources.FILE_CITY;
						FileEngine.writebytes(filepath, bytes);
						cityList.clear();
						cityList.addAll(temllist);

						Handler tHandler = mObserverList.get(LOCAL_SERVICE);
						if (tHandler != null) {
							tHandler.sendEmptyMessage(MSGWHAT_CITY);
						}
					}
				}
				break;
			case MSGWHAT_LOG:
				String filepath = m_context.getFilesDir()
						+ FileResources.FILE_LOG;
				if (msg.getData().getBoolean("done")) {
					logItem = null;
				} else {
					// The posted body is returned under "data". It is cut with the lengths of the
					// two marks postLog added, 6 and 7, and appended to the log file so the next
					// submitLogRec resends it; a failure without "wrongurl" keeps nothing.
					if (msg.getData().getBoolean("wrongurl")) {
						String bodyString = msg.getData().getString("data");
						String newSubString = UiUtils.getSubString(
								bodyString, "<list>".length(),
								"</list>".length());
						FileEngine.write(filepath, newSubString, true);
						logItem = null;
					}
				}
				break;
			case MSGWHAT_HOME_LOG:
				// Only the reply to submitLogRec's post reaches this branch; a single-item reply
				// leaves savedLog alone.
				String homeLogPath = m_context.getFilesDir()
						+ FileResources.FILE_LOG;
				if (msg.getData().getBoolean("done")) {
					savedLog = null;
				} else {
					if (msg.getData().getBoolean("wrongurl")) {
						// Written back in append mode, so view items logged while the post was
						// pending stay in the file.
						FileEngine.write(homeLogPath, savedLog, true);
						savedLog = null;
					}
				}
				break;
			default:
				break;
			}

		}

	}

	/**
	 * Field initializers run before the constructor body, so handler exists before any init or
	 * download method can use it.
	 */
	private Handler handler = new UIHandler();


	/********************************** functional method *******************************************/
	public void searchBusiness(String searchKey) {
		searchList.clear();
		// The key is transformed by UiUtils.getChange and split on single spaces; a string made
		// only of spaces splits into no tokens and takes the fallback branch.
		String[] key = UiUtils.getChange(searchKey).split(" ");
		if (boboList != null && boboList.size() > 0) {
			for (BoboCategory item : boboList) {
				BoboCategory boboCategory = new BoboCategory();
				List<Business> newList = new ArrayList<Business>();
				for (Business busi : item.businesslist) {
					if (key != null && key.length > 0) {
						int length = key.length;
						int i = 0;
						Boolean isHas = false;
						// Walks every token. A business matches if any token is a substring of its
						// name, of any phone number or of any SMS number; each inner loop stops at
						// its first hit.
						while (true) {
							if (i < length) {
								if (busi.b_name != null && busi.b_name.indexOf(key[i]) > -1) {
									isHas = true;
								}
								if (busi.phonelist != null
										&& busi.phonelist.size() > 0) {
									int j = 0;
									while (true) {
										if (j < busi.phonelist.size()) {
											if (busi.phonelist.get(j).p_number
													.indexOf(key[i]) > -1) {
												isHas = true;
												break;
											}
											j++;
											continue;
										}
										break;
									}
								}
								if (busi.smslist != null
										&& busi.smslist.size() > 0) {
									int k = 0;
									while (true) {
										if (k < busi.smslist.size()) {
											if (busi.smslist.get(k).sms_num
													.indexOf(key[i]) > -1) {
												isHas = true;
												break;
											}
											k++;
											continue;
										}
										break;
									}
								}
							} else {
								break;
							}
							i++;
						}
						if (isHas) {
							newList.add(busi);
						} else {
							if (!isHas) {
								// When no token matches, the raw searchKey is tried against the
								// pinyin name instead.
								if (busi.b_name_pinyin != null && busi.b_name_pinyin.indexOf(searchKey) > -1) {
									newList.add(busi);
								}
							}
						}
					} else {
						if (busi.phonelist != null
								&& busi.phonelist.size() > 0) {
							if (busi.b_name.indexOf(searchKey) > -1
									|| busi.phonelist.get(0).p_number
											.indexOf(searchKey) > -1) {
								newList.add(busi);
							}
						}
					}
				}
				// Results of all categories are concatenated in category order, so a business
				// listed in two categories appears twice.
				searchList.addAll(newList);
			}
		}

		// send log
		Logs log = new Logs();
		log.type = 2;// keyword
		log.key = searchKey;
		// The keyword log is posted immediately with hit "1" when anything matched, otherwise "0".
		log.hit = searchList != null && searchList.size() > 0 ? "1" : "0";
		submitdLog(log);
	}

	public void getKeyList() {
		if (boboList != null && boboList.size() > 0) {
			keyList.clear();
			keyPinyinList.clear();
			int size = boboList.size();

			for (int i = 0; i < size; i++) {

				List<Business> busiList = boboList.get(i).businesslist;
				if (busiList != null && busiList.size() > 0) {
					Business busi = null;
					int busiSize = busiList.size();
					for (int j = 0; j < busiSize; j++) {
						busi = busiList.get(j);
						String name = busi.b_name;
						String pinyin = busi.b_name_pinyin;
						// Names and pinyin are added in pairs, so the same index refers to the
						// same business in both lists; a null pinyin is still added to keep them
						// aligned.
						if (name != null && name.length() > 0) {
							keyList.add(name);
							keyPinyinList.add(pinyin);
						}
					}
				}
			}
		}
	}

	public void getBusinessApp(int positon) {
		category = new BoboCategory();
		BoboCategory tempCategory = null;
		// -1 selects the first local category, -2 the first other-city category, and any other
		// value indexes boboList directly and must be in range.
		if (positon == -1) {
			if (localCateList != null && localCateList.size() > 0) {
				tempCategory = localCateList.get(0);
			}
		} else if (positon == -2) {
			if (otherLocalCateList != null && otherLocalCateList.size() > 0) {
				tempCategory = otherLocalCateList.get(0);
			}
		} else {
			if (boboList != null && boboList.size() > 0) {
				tempCategory = boboList.get(positon);
			}

		}
		if (tempCategory != null) {
			List<Business> busiList = tempCategory.businesslist;
			List<Business> newList = new ArrayList<Business>();
			if (busiList != null && busiList.size() > 0) {

				for (Business busi : busiList) {
					// Only businesses with a non-empty clientLink are laid out.
					if (busi.clientLink != null && busi.clientLink.length() > 0) {
						newList.add(busi);
					}
				}

				List<HashMap<String, Object>> busiMap = new ArrayList<HashMap<String, Object>>();
				HashMap<String, Object> map = null;
				// Pairs businesses into rows: three businesses A, B, C give {busi1:A, busi2:B} and
				// {busi1:C}. A row closes at an odd index or at the last item, and each closed row
				// is marked with a "business" key.
				for (int i = 0; i < newList.size(); i++) {

					if (i % 2 == 0) {
						map = new HashMap<String, Object>();
					}
					if (i % 2 == 0) {
						if (map != null) {
							map.put("busi1", newList.get(i));
						}
					} else {
						if (i % 2 == 1) {
							if (map != null) {
								map.put("busi2", newList.get(i));
							}
						}
					}

					if (i % 2 == 1 || i == newList.size() - 1) {
						map.put("business", "");
						busiMap.add(map);
					}
				}
				List<Ad> adList = tempCategory.adlist;
				// One extra row holding the category's first ad is appended after the business
				// rows.
				if (adList != null && adList.size() > 0) {
					HashMap<String, Object> adMap = new HashMap<String, Object>();
					adMap.put("ad", adList.get(0));
					busiMap.add(adMap);
				}
				// These fields are set only when the source category has businesses; otherwise
				// category stays the empty object made at the start.
				category.name = tempCategory.name;
				category.id = tempCategory.id;
				category.des = tempCategory.des;
				category.businesslist = newList;
				category.content = busiMap;
				category.adlist = tempCategory.adlist;
			}

		} else {
			// null tells the caller that no source category was found, unlike the empty object
			// left when a category has no businesses.
			category = null;
		}
	}

}
