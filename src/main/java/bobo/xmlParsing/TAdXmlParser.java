/*
 * Reads an advertising XML stream with a pull parser into a list of TAdList groups, one per item
 * element, each holding the TAd entries of its ad children. An item's first attribute sets the
 * group's position; ad children supply id, image, url and content. Returns null if parsing or
 * reading fails, and closes the stream in finally.
 */
package bobo.xmlParsing;

import android.util.Log;
import android.util.Xml;

import bobo.entity.Picture;
import bobo.entity.TAd;
import bobo.entity.TAdList;
import bobo.tools.UiUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TAdXmlParser {
	private TAd tad;
	private List<TAd> tadList;
	private List<TAdList> tadlists;
	private TAdList tads;
	
	public List<TAdList> getTAd(InputStream inStream) {
		Log.e("TAd", "read xml....");
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(inStream, "UTF-8");
			int eventCode = parser.getEventType(); 

			while (eventCode != XmlPullParser.END_DOCUMENT) {
				switch (eventCode) {
				case XmlPullParser.START_DOCUMENT:
					tadlists = new ArrayList<TAdList>();					
					break;
				case XmlPullParser.START_TAG:
					if ("item".equals(parser.getName())) {
						tads = new TAdList();
						tadList = new ArrayList<TAd>();
						// Takes the item's first attribute, whatever its name, and converts it to
						// the group's ad position with str2int.
						tads.setAdPos(UiUtils.str2int(parser.getAttributeValue(0)));
					} else if ("ad".equals(parser.getName())){
						tad = new TAd();
					} else if ("id".equals(parser.getName())) {
						tad.setId(UiUtils.str2int(parser.nextText()));
					} else if ("img".equals(parser.getName()) && tad != null) {
						tad.setADPic(new Picture(UiUtils.buildPicLink(parser.nextText(), 0), null));
					} else if ("url".equals(parser.getName()) && tad != null) {
						tad.setLink(parser.nextText());
					} else if ("content".equals(parser.getName()) && tad != null) {
						tad.setContent(parser.nextText());
					} 
					break;
				case XmlPullParser.END_TAG:
					// An ad is kept only while a group's list is open, so ads outside any item are
					// dropped.
					if ("ad".equals(parser.getName()) && tad != null && tadList != null) {
						tadList.add(tad);
						tad = null;
					} else if ("item".equals(parser.getName()) && tads != null) {
						// The group gets its ads list, then both cursors are cleared so the next
						// item starts fresh.
						tads.setAds(tadList);
						tadlists.add(tads);
						tadList = null;						
						tads = null;
					} else if ("adlist".equals(parser.getName()) && tads != null) {
						tadlists.add(tads);
						tads = null;
					}
					break;
				}
				eventCode = parser.next();
			}
			return tadlists;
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
