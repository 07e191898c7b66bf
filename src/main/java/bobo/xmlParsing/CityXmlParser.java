/*
 * Reads a city XML stream with a pull parser into a list of City objects, one per item element,
 * filling each from its name and locId children. Returns null if parsing or reading fails.
 */
package bobo.xmlParsing;

import android.util.Xml;

import bobo.entity.City;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CityXmlParser {
	private List<City> cList;
	private City city;

	public List<City> getCity(InputStream inStream) {
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(inStream, "UTF-8");
			int eventCode = parser.getEventType(); 

			while (eventCode != XmlPullParser.END_DOCUMENT) {
				switch (eventCode) {
				case XmlPullParser.START_DOCUMENT:
					cList = new ArrayList<City>();					
					break;
				case XmlPullParser.START_TAG:
					// name and locId write into the current city, so they must appear inside an
					// item.
					if ("item".equals(parser.getName())) {
						city = new City();						
					} else if ("name".equals(parser.getName())){
						city.name = parser.nextText();
					} else if ("locId".equals(parser.getName())) {
						city.locId = parser.nextText();
					}
					break;
				case XmlPullParser.END_TAG:
					// Closing an item stores the city and clears it for the next one.
					if ("item".equals(parser.getName())) {
						cList.add(city);
						city = null;
					}
					break;
				}
				eventCode = parser.next();
			}
			return cList;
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
		// Reached only after a printed XmlPullParserException or IOException; the stream has
		// already been closed in finally.
		return null;
	}
}
