/*
 * Reads a weather XML stream with the Android pull parser and turns each weather element into a
 * TWeather collected in a TWeatherList. loadWeatherList walks the parser events in document order:
 * a weather start tag creates a fresh TWeather and resets weatherDay, loc and cc start tags fill
 * its location and current-condition fields, a day start tag selects a dayArray slot, and the
 * dpart and npart tags that follow write into that same slot. Most text attributes are trimmed,
 * and an empty or "N/A" value becomes "--"; some values also get a "%" suffix. A weather end tag
 * appends the record only when a city name was read, parse or I/O errors yield null, and the input
 * stream is closed in every case.
 */
package bobo.xmlParsing;

import android.util.Xml;

import bobo.tools.UiUtils;
import bobo.weather.TWeather;
import bobo.weather.TWeatherList;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 解析XML文件，得到城市天气
 * */

public class WeatherXmlParser {
	/**
	 * Element names are compared with String.equals against XmlPullParser.getName, so matching is
	 * exact and case-sensitive.
	 */
	private static String RSS_TAG_WEATHER = "weather";
	
	/**
	 * Attributes read from the loc element; the sunr and suns names are also read on each day
	 * element.
	 */
	private static String RSS_ATTR_DNAM = "dnam";
	private static String RSS_ATTR_TM = "tm";
	private static String RSS_ATTR_SUNR = "sunr";
	private static String RSS_ATTR_SUNS = "suns";
	
	/**
	 * Child elements of weather that the parser reacts to; any other element is passed over
	 * without effect.
	 */
	private static String RSS_TAG_LOC = "loc";
	private static String RSS_TAG_CC = "cc";
	private static String RSS_TAG_DAYF = "dayf";
	private static String RSS_TAG_DAY = "day";
	private static String RSS_TAG_DPART = "dpart";
	private static String RSS_TAG_NPART = "npart";
	
	/**
	 * Read on both the cc element and the dayf element, and stored in different fields for each.
	 */
	private static String RSS_ATTR_LSUP = "lsup";
	
	/**
	 * Attributes of the cc element; t, icon, wind and hmid are shared with the dpart and npart
	 * elements.
	 */
	private static String RSS_ATTR_TMP = "tmp";
	private static String RSS_ATTR_T = "t";
	private static String RSS_ATTR_ICON = "icon";
	private static String RSS_ATTR_BAR = "bar";
	private static String RSS_ATTR_WIND = "wind";
	private static String RSS_ATTR_HMID = "hmid";
	private static String RSS_ATTR_VIS = "vis";
	private static String RSS_ATTR_UV = "uv";
	
	/**
	 * Attributes of the day element; the value of d becomes the array index for everything that
	 * follows.
	 */
	private static String RSS_ATTR_D = "d";
	private static String RSS_ATTR_DT = "dt";
	private static String RSS_ATTR_HI = "hi";
	private static String RSS_ATTR_LOW = "low";
	
	/**
	 * id is read on loc, while bt and ppcp are read only on dpart and npart.
	 */
	private static String RSS_ATTR_ID = "id";
	private static String RSS_ATTR_BT = "bt";
	private static String RSS_ATTR_PPCP = "ppcp";
	
	/**
	 * Index into the current TWeather's dayArray, kept as a field because it must survive from the
	 * day start tag to the later dpart and npart start tags. It is reset to 0 at each weather
	 * start tag, and it is not reset when a call ends.
	 */
	private int weatherDay;

	/**
	 * loadWeatherList:从指定的输入流解析出所有的天气信息，解析出错时返回null
	 * 
	 * */
	public TWeatherList loadWeatherList(InputStream weatherInputFile) throws IOException, XmlPullParserException {
		// weatherLoc stays null until the first weather start tag, so loc, cc, day, dpart and
		// npart elements are expected only inside a weather element.
		TWeatherList weatherList = null;
		TWeather weatherLoc = null;
		
		if(weatherList != null)
			weatherList.delAll();//删除原始的天气队列
		
		// Each call builds a new list, so the caller gets a fresh object and results from earlier
		// calls are not reused.
		weatherList = new TWeatherList();
		// Declared outside the try so that it keeps the last element name read; it is only used
		// inside the loop.
		String tagName = null;
		
        try {
        	XmlPullParser xpp = Xml.newPullParser();

        	// The encoding is passed explicitly as UTF-8, so the parser does not infer it from the
        	// stream.
        	xpp.setInput(weatherInputFile, "UTF-8" );
        	
        	// The parser starts on START_DOCUMENT; the loop then handles one event per pass until
        	// END_DOCUMENT.
        	int eventType = xpp.getEventType();
            while ( eventType != XmlPullParser.END_DOCUMENT ) {
                // getName is null for text and document events, but the name is only compared in
                // the START_TAG and END_TAG cases, where an element name is present.
                tagName = xpp.getName();
                
                switch ( eventType ) {
                	case XmlPullParser.END_TAG:
                		// Completion of one weather element: the record is added only if its city
                		// is non-null and non-empty, so a weather block without a usable loc dnam
                		// is dropped. For example, dnam="" leaves the list unchanged.
                		if (tagName.equals(RSS_TAG_WEATHER) ) {
                			if(weatherLoc.iLoc.city != null && weatherLoc.iLoc.city.length() > 0)
                				weatherList.addWeather(weatherLoc);
                		}
                		break;
                    case XmlPullParser.START_TAG:
                        // A new TWeather per weather element, with weatherDay back to 0, so day
                        // data from an earlier city cannot spill into this one.
                        if (tagName.equals(RSS_TAG_WEATHER) ) {
                            weatherLoc = new TWeather();
                            weatherDay = 0;
                        }
                        else if( tagName.equals(RSS_TAG_LOC) ) {
                        	// Attributes are scanned by position, and each name is matched against
                        	// the known constants; unknown attributes are ignored.
                        	for ( int i = 0; i < xpp.getAttributeCount(); i++ ) {
                        		if ( xpp.getAttributeName(i).equals(RSS_ATTR_DNAM) ) {
                        			weatherLoc.iLoc.city = xpp.getAttributeValue(i);
                           		} else if ( xpp.getAttributeName(i).equals(RSS_ATTR_TM) ) {
                           			weatherLoc.iLoc.time = xpp.getAttributeValue(i);
                           		}else if ( xpp.getAttributeName(i).equals(RSS_ATTR_SUNR) ) {
                           			weatherLoc.iLoc.sunr = xpp.getAttributeValue(i);
                        		}else if ( xpp.getAttributeName(i).equals(RSS_ATTR_SUNS) ) {
                           			weatherLoc.iLoc.suns = xpp.getAttributeValue(i);
                        		}else if ( xpp.getAttributeName(i).equals(RSS_ATTR_ID) ) {
                           			weatherLoc.iLoc.id = xpp.getAttributeValue(i);
                        		}
                        	}
                        }
                         else if( tagName.equals(RSS_TAG_CC) ) {
                        	for ( int i = 0; i < xpp.getAttributeCount(); i++ ) {
                        		if ( xpp.getAttributeName(i).equals(RSS_ATTR_LSUP) ) {
                        			weatherLoc.iCc.lsup = xpp.getAttributeValue(i);
                           		} else if ( xpp.getAttributeName(i).equals(RSS_ATTR_TMP) ) {
                           			weatherLoc.iCc.tmp = xpp.getAttributeValue(i);
                           			// Trimming first means a value of " N/A " is also caught: it
                           			// becomes "N/A" and then "--".
                           			weatherLoc.iCc.tmp = weatherLoc.iCc.tmp.trim();//去掉两端的空串
                           			if( weatherLoc.iCc.tmp.length() == 0 || weatherLoc.iCc.tmp.equals("N/A") ) {
                           				weatherLoc.iCc.tmp = "--";
                           			}
                        		} else if ( xpp.getAttributeName(i).equals(RSS_ATTR_T) ) {
                        			weatherLoc.iCc.tianqi = xpp.getAttributeValue(i);
                        			weatherLoc.iCc.tianqi = weatherLoc.iCc.tianqi.trim();//去掉两端的空串
                        			if( weatherLoc.iCc.tianqi.length() == 0 || weatherLoc.iCc.tianqi.equals("N/A") ) {
                        				weatherLoc.iCc.tianqi = "--";
                        			}
                        		} else if ( xpp.getAttributeName(i).equals(RSS_ATTR_ICON) ) {
                        			// A literal "-" icon maps to -1, and so does any value that
                        			// str2int rejects with NumberFormatException, so iCc.icon is
                        			// -1 whenever the icon cannot be read as a number.
                        			if( xpp.getAttributeValue(i).equals("-") ) {
                        				weatherLoc.iCc.icon = -1;
                        			} else {
	                        			try{
	                        				weatherLoc.iCc.icon = UiUtils.str2int(xpp.getAttributeValue(i));
	                        			}catch(NumberFormatException e){
	                        				weatherLoc.iCc.icon = -1;
	                        			}
                        			}
                        		} else if ( xpp.getAttributeName(i).equals(RSS_ATTR_BAR) ) {
                        			weatherLoc.iCc.bar = xpp.getAttributeValue(i);
                        		} else if ( xpp.getAttributeName(i).equals(RSS_ATTR_WIND) ) {
                        			weatherLoc.iCc.wind = xpp.getAttributeValue(i);
                        		} else if ( xpp.getAttributeName(i).equals(RSS_ATTR_HMID) ) {
                        			weatherLoc.iCc.hmid = xpp.getAttributeValue(i);
                        			// Humidity-style values get a "%" only when real data is
                        			// present: "65" becomes "65%", while "" or "N/A" becomes "--"
                        			// with no suffix.
                        			weatherLoc.iCc.hmid = weatherLoc.iCc.hmid.trim();//去掉两端的空串
                        			if( weatherLoc.iCc.hmid.length() == 0 || weatherLoc.iCc.hmid.equals("N/A") ) {
                        				weatherLoc.iCc.hmid = "--";
                        			} else {
                        				weatherLoc.iCc.hmid += "%";
                        			}
                        		} else if ( xpp.getAttributeName(i).equals(RSS_ATTR_VIS) ) {
                        			weatherLoc.iCc.vis = xpp.getAttributeValue(i);
                        			weatherLoc.iCc.vis = weatherLoc.iCc.vis.trim();//去掉两端的空串
                        			if( weatherLoc.iCc.vis.length() == 0 || weatherLoc.iCc.vis.equals("N/A") ) {
                        				weatherLoc.iCc.vis = "--";
                        			}
                        		} else if ( xpp.getAttributeName(i).equals(RSS_ATTR_UV) ) {
                        			weatherLoc.iCc.uv = xpp.getAttributeValue(i);
                        			weatherLoc.iCc.uv = weatherLoc.iCc.uv.trim();//去掉两端的空串
                        			if( weatherLoc.iCc.uv.length() == 0 || weatherLoc.iCc.uv.equals("N/A") ) {
                        				weatherLoc.iCc.uv = "--";
                        			}
                        		}
                        	}
                        }
                        else if ( tagName.equals(RSS_TAG_DAYF) ) {
                        	for ( int i = 0; i < xpp.getAttributeCount(); i++ ) {
                        		if ( xpp.getAttributeName(i).equals(RSS_ATTR_LSUP) ) {
                        			// Stored on the TWeather itself rather than on iCc, so the
                        			// dayf value and the cc value are kept apart.
                        			weatherLoc.lsup = xpp.getAttributeValue(i);
                        		}
                        	}
                        }
                        else if( tagName.equals(RSS_TAG_DAY) ) {
                     	   //不将解析得的字符属性赋值给String，而是直接复制给TDay的String型签名中，便于显示
                        	for ( int i = 0; i < xpp.getAttributeCount(); i++ ) {
                        		// Attributes are handled in document order, and every other day
                        		// attribute is stored under the current weatherDay. So d must come
                        		// before them to put them in the right slot; a d of "2" sets
                        		// weatherDay to 2 and fills dayArray[2].
                        		if ( xpp.getAttributeName(i).equals(RSS_ATTR_D) ) {
                        			// If d cannot be parsed, the exception is swallowed and
                        			// weatherDay keeps its earlier value: 0 right after a weather
                        			// start tag, otherwise the previous day's index.
                        			try{
                            			weatherDay = UiUtils.str2int(xpp.getAttributeValue(i));
                            		}catch(NumberFormatException e){
                            			
                            		}
                        			// The parsed index is also saved in the slot, so each filled
                        			// dayArray entry records its own position.
                        			weatherLoc.dayArray[weatherDay].d = weatherDay;
                           		} else if ( xpp.getAttributeName(i).equals(RSS_ATTR_T) ) {
                           			weatherLoc.dayArray[weatherDay].t = xpp.getAttributeValue(i);
                           		} else if ( xpp.getAttributeName(i).equals(RSS_ATTR_DT) ) {
                           			weatherLoc.dayArray[weatherDay].dt = xpp.getAttributeValue(i);
                           		} else if ( xpp.getAttributeName(i).equals(RSS_ATTR_HI) ) {
                           			weatherLoc.dayArray[weatherDay].hi = xpp.getAttributeValue(i);
                           			// hi and low are trimmed and reset to "--" when empty or
                           			// "N/A", but they get no "%" suffix.
                           			weatherLoc.dayArray[weatherDay].hi = weatherLoc.dayArray[weatherDay].hi.trim();
	                    			if( weatherLoc.dayArray[weatherDay].hi.length() == 0 )
	                    				weatherLoc.dayArray[weatherDay].hi = "--";
	                    			else if( weatherLoc.dayArray[weatherDay].hi.equals("N/A") ) {
	                    				weatherLoc.dayArray[weatherDay].hi = "--";
	                    			}
                           		} else if ( xpp.getAttributeName(i).equals(RSS_ATTR_LOW) ) {
                           			weatherLoc.dayArray[weatherDay].low = xpp.getAttributeValue(i);
                           			weatherLoc.dayArray[weatherDay].low = weatherLoc.dayArray[weatherDay].low.trim();
	                    			if( weatherLoc.dayArray[weatherDay].low.length() == 0 )
	                    				weatherLoc.dayArray[weatherDay].low = "--";
	                    			else if( weatherLoc.dayArray[weatherDay].low.equals("N/A") ) {
	                    				weatherLoc.dayArray[weatherDay].low = "--";
	                    			}
                           		} else if ( xpp.getAttributeName(i).equals(RSS_ATTR_SUNR) ) {
                           			weatherLoc.dayArray[weatherDay].sunr = xpp.getAttributeValue(i);
                           		} else if ( xpp.getAttributeName(i).equals(RSS_ATTR_SUNS) ) {
                           			weatherLoc.dayArray[weatherDay].suns = xpp.getAttributeValue(i);
                           		}
                        	}
                        }
                        else if ( tagName.equals(RSS_TAG_DPART) ) {
                        	for ( int i = 0; i < xpp.getAttributeCount(); i++ ) {
                        		if ( xpp.getAttributeName(i).equals(RSS_ATTR_ICON) ) {
                        			// As with cc, "-" gives -1; an unparsable value here leaves
                        			// dIcon as it was instead of setting -1.
                        			if( xpp.getAttributeValue(i).equals("-") ) {
                        				weatherLoc.dayArray[weatherDay].dIcon = -1;
                        			} else {
                        				try{
    	                        			weatherLoc.dayArray[weatherDay].dIcon = UiUtils.str2int(xpp.getAttributeValue(i));
    	                        		}catch(NumberFormatException e){
    	                        			
    	                        		}
                        			}
                           		} else if ( xpp.getAttributeName(i).equals(RSS_ATTR_T) ) {
                           			weatherLoc.dayArray[weatherDay].dTianqi = xpp.getAttributeValue(i);
                           			weatherLoc.dayArray[weatherDay].dTianqi = weatherLoc.dayArray[weatherDay].dTianqi.trim();
	                    			if( weatherLoc.dayArray[weatherDay].dTianqi.length() == 0 || weatherLoc.dayArray[weatherDay].dTianqi.equals("N/A") )
	                    				weatherLoc.dayArray[weatherDay].dTianqi = "--";
                           		} else if ( xpp.getAttributeName(i).equals(RSS_ATTR_WIND) ) {
                           			weatherLoc.dayArray[weatherDay].dWind = xpp.getAttributeValue(i);
                           			weatherLoc.dayArray[weatherDay].dWind = weatherLoc.dayArray[weatherDay].dWind.trim();
	                    			if( weatherLoc.dayArray[weatherDay].dWind.length() == 0 || weatherLoc.dayArray[weatherDay].dWind.equals("N/A") )
	                    				weatherLoc.dayArray[weatherDay].dWind = "--";
                           		} else if ( xpp.getAttributeName(i).equals(RSS_ATTR_BT) ) {
                           			weatherLoc.dayArray[weatherDay].dBt = xpp.getAttributeValue(i);
                           		} else if ( xpp.getAttributeName(i).equals(RSS_ATTR_PPCP) ) {
                           			weatherLoc.dayArray[weatherDay].dPpcp = xpp.getAttributeValue(i);
                           			// A value such as "30" becomes "30%", while a blank or "N/A"
                           			// becomes "--".
                           			weatherLoc.dayArray[weatherDay].dPpcp = weatherLoc.dayArray[weatherDay].dPpcp.trim();
	                    			if( weatherLoc.dayArray[weatherDay].dPpcp.length() == 0 || weatherLoc.dayArray[weatherDay].dPpcp.equals("N/A") )
	                    				weatherLoc.dayArray[weatherDay].dPpcp = "--";
	                    			else {
	                    				weatherLoc.dayArray[weatherDay].dPpcp += "%";
	                    			}
                           		} else if ( xpp.getAttributeName(i).equals(RSS_ATTR_HMID) ) {
                           			weatherLoc.dayArray[weatherDay].dHmid = xpp.getAttributeValue(i);
                           			weatherLoc.dayArray[weatherDay].dHmid = weatherLoc.dayArray[weatherDay].dHmid.trim();
	                    			if( weatherLoc.dayArray[weatherDay].dHmid.length() == 0 || weatherLoc.dayArray[weatherDay].dHmid.equals("N/A") )
	                    				weatherLoc.dayArray[weatherDay].dHmid = "--";
                           			else {
                           				weatherLoc.dayArray[weatherDay].dHmid += "%";
                           			}
                           		}
                        	}
                        }
                        else if ( tagName.equals(RSS_TAG_NPART) ) {
                        	for ( int i = 0; i < xpp.getAttributeCount(); i++ ) {
                        		if ( xpp.getAttributeName(i).equals(RSS_ATTR_ICON) ) {
                        			// "-" gives -1, and an unparsable icon leaves nIcon unchanged,
                        			// matching dpart rather than cc.
                        			if( xpp.getAttributeValue(i).equals("-") ) {
                        				weatherLoc.dayArray[weatherDay].nIcon = -1;
                        			} else {
                        				try{
    	                        			weatherLoc.dayArray[weatherDay].nIcon = UiUtils.str2int(xpp.getAttributeValue(i));
    	                        		}catch(NumberFormatException e){
    	                        			
    	                        		}
                        			}
                           		} else if ( xpp.getAttributeName(i).equals(RSS_ATTR_T) ) {
                           			weatherLoc.dayArray[weatherDay].nTianqi = xpp.getAttributeValue(i);
                           			weatherLoc.dayArray[weatherDay].nTianqi = weatherLoc.dayArray[weatherDay].nTianqi.trim();
	                    			if( weatherLoc.dayArray[weatherDay].nTianqi.length() == 0 || weatherLoc.dayArray[weatherDay].nTianqi.equals("N/A") )
	                    				weatherLoc.dayArray[weatherDay].nTianqi = "--";
                           		} else if ( xpp.getAttributeName(i).equals(RSS_ATTR_WIND) ) {
                           			weatherLoc.dayArray[weatherDay].nWind = xpp.getAttributeValue(i);
                           			weatherLoc.dayArray[weatherDay].nWind = weatherLoc.dayArray[weatherDay].nWind.trim();
	                    			if( weatherLoc.dayArray[weatherDay].nWind.length() == 0 || weatherLoc.dayArray[weatherDay].nWind.equals("N/A") )
	                    				weatherLoc.dayArray[weatherDay].nWind = "--";
                           		} else if ( xpp.getAttributeName(i).equals(RSS_ATTR_BT) ) {
                           			weatherLoc.dayArray[weatherDay].nBt = xpp.getAttributeValue(i);
                           		} else if ( xpp.getAttributeName(i).equals(RSS_ATTR_PPCP) ) {
                           			weatherLoc.dayArray[weatherDay].nPpcp = xpp.getAttributeValue(i);
                           			weatherLoc.dayArray[weatherDay].nPpcp = weatherLoc.dayArray[weatherDay].nPpcp.trim();
	                    			if( weatherLoc.dayArray[weatherDay].nPpcp.length() == 0 || weatherLoc.dayArray[weatherDay].nPpcp.equals("N/A") )
	                    				weatherLoc.dayArray[weatherDay].nPpcp = "--";
	                    			else {
	                    				weatherLoc.dayArray[weatherDay].nPpcp += "%";
	                    			}
                           		} else if ( xpp.getAttributeName(i).equals(RSS_ATTR_HMID) ) {
                           			weatherLoc.dayArray[weatherDay].nHmid = xpp.getAttributeValue(i);
                           			weatherLoc.dayArray[weatherDay].nHmid = weatherLoc.dayArray[weatherDay].nHmid.trim();
	                    			if( weatherLoc.dayArray[weatherDay].nHmid.length() == 0 || weatherLoc.dayArray[weatherDay].nHmid.equals("N/A") )
	                    				weatherLoc.dayArray[weatherDay].nHmid = "--";
                           			else {
                           				// Only present values get the suffix, so "--" is never
                           				// turned into "--%".
                           				weatherLoc.dayArray[weatherDay].nHmid += "%";
                           			}
                           		}
                        	}
                        }
                }
                // Advancing here, after the switch, means every event including text and comments
                // is visited, but only start and end tags change state.
                eventType = xpp.next();
            }
        } catch (XmlPullParserException e) {
        	e.printStackTrace();
        	// Parse and I/O failures are caught here and reported as a null result, so callers
        	// must check for null even though the method declares both exceptions.
        	return null;
        } catch (IOException e) {
        	e.printStackTrace();
        	return null;
        } finally {
        	try {
				// Runs on success and on both failure paths, so the caller does not have to close
				// the stream; a failure while closing is only printed.
				weatherInputFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
		
        // All weather elements that had a city, in document order; this list is empty if none
        // qualified.
        return weatherList;
	}
}
