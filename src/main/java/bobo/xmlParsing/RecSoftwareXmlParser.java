/*
 * Reads a recommended-software XML stream with a pull parser into a list of TRecommendSoftware
 * objects, one per item element, or null on parse or read failure. Child elements fill the current
 * entry's icon link, name, version, cost, link and description. The stream is closed in finally.
 */
package bobo.xmlParsing;

import android.util.Log;
import android.util.Xml;

import bobo.entity.Picture;
import bobo.entity.TRecommendSoftware;
import bobo.tools.UiUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RecSoftwareXmlParser {
	private List<TRecommendSoftware> softList;
	private TRecommendSoftware soft;
	
	public List<TRecommendSoftware> getRecSoftware(InputStream inStream) {
		// Logs at error level on every call, not only when something fails.
		Log.e("Software", "read xml....");
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(inStream, "UTF-8");
			int eventCode = parser.getEventType(); 

			while (eventCode != XmlPullParser.END_DOCUMENT) {
				switch (eventCode) {
				case XmlPullParser.START_DOCUMENT:
					softList = new ArrayList<TRecommendSoftware>();					
					break;
				case XmlPullParser.START_TAG:
					if ("item".equals(parser.getName())) {
						soft = new TRecommendSoftware();						
					} else if ("iconlink".equals(parser.getName())){
						String piclink = UiUtils.buildPicLink(parser.nextText(), 0);
						soft.setIconlink(new Picture(piclink, null));
					}  else if ("name".equals(parser.getName()) && soft != null) {
						soft.setName(parser.nextText());
					} else if ("version".equals(parser.getName()) && soft != null) {
						soft.setVersion(parser.nextText());
					} else if ("cost".equals(parser.getName()) && soft != null) {
						soft.setCost(parser.nextText());
					} else if ("link".equals(parser.getName()) && soft != null) {
						soft.setLink(parser.nextText());
					} else if ("des".equals(parser.getName()) && soft != null) {
						soft.setDes(parser.nextText());
					}
					break;
				case XmlPullParser.END_TAG:
					// Only an open entry is added, so a stray item end tag adds nothing.
					if ("item".equals(parser.getName()) && soft != null) {
						softList.add(soft);
						soft = null;
					}
					break;
				}
				eventCode = parser.next();
			}
			return softList;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				inStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}   

}
