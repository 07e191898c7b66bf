/*
 * Turns a push XML response into a PushAd in one pass of a pull parser, keeping the currently open
 * push, frequency and ad objects in fields. Child tags fill whichever object is open and are
 * matched by name at any depth. A closing frequency tag attaches the timing limits, and a closing
 * ad tag appends the ad to the list. A parse or read error yields null, and the stream is closed
 * either way.
 */
package bobo.push;

import android.util.Xml;

import bobo.tools.UiUtils;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PushAdXMLParser {
	/**
	 * Parse state is kept on the instance, and null means that element is not open, so its child
	 * tags are ignored.
	 */
	private PushAd mPushAd;
	private Frequency mFrequency;
	private Adver mAd;

	public PushAdXMLParser() {
	}

	public PushAd getPushAd(InputStream in) {
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(in, "UTF-8");
			int eventCode = parser.getEventType();
			while (eventCode != XmlPullParser.END_DOCUMENT) {
				switch (eventCode) {
				case XmlPullParser.START_TAG:
					if ("push".equals(parser.getName())) {
						mPushAd = new PushAd();
					} else if ("prio".equals(parser.getName())
							&& mPushAd != null) {
						// nextText reads the element's text and leaves the parser on its end tag,
						// so the loop's next() steps past that tag.
						int prio = UiUtils.str2int(parser.nextText());
						mPushAd.setPrority(prio);
					} else if ("prob".equals(parser.getName())
							&& mPushAd != null) {
						// The value is parsed as a float and then truncated, so "37.9" gives 37.
						int prob = (int) UiUtils.str2float(parser.nextText());
						mPushAd.setProbability(prob);
					} else if ("frequency".equals(parser.getName())) {
						mFrequency = new Frequency();
					} else if ("freq".equals(parser.getName())
							&& mFrequency != null) {
						mFrequency.freq = UiUtils.str2int(parser.nextText());
					} else if ("netType".equals(parser.getName())
							&& mFrequency != null) {
						mFrequency.netType = parser.nextText();
					} else if ("oneDayTimes".equals(parser.getName())
							&& mFrequency != null) {
						mFrequency.oneDayTimes = UiUtils.str2int(parser
								.nextText());
					} else if ("period".equals(parser.getName())
							&& mFrequency != null) {
						mFrequency.period = parser.nextText();
					} else if ("ad".equals(parser.getName())) {
						mAd = new Adver();
					} else if ("id".equals(parser.getName()) && mAd != null) {
						mAd.id = parser.nextText();
					} else if ("adverName".equals(parser.getName())
							&& mAd != null) {
						mAd.adverName = parser.nextText();
					} else if ("appName".equals(parser.getName())
							&& mAd != null) {
						mAd.appName = parser.nextText();
					} else if ("slogan".equals(parser.getName()) && mAd != null) {
						mAd.slogan = parser.nextText();
					} else if ("intro".equals(parser.getName()) && mAd != null) {
						mAd.intro = parser.nextText();
					} else if ("version".equals(parser.getName())
							&& mAd != null) {
						mAd.version = UiUtils.str2int(parser.nextText());
					} else if ("showOrder".equals(parser.getName())
							&& mAd != null) {
						mAd.showOrder = parser.nextText();
					} else if ("pushPeriod".equals(parser.getName())
							&& mAd != null) {
						mAd.pushPeriod = parser.nextText();
					} else if ("adProb".equals(parser.getName()) && mAd != null) {
						int prob = (int) UiUtils.str2float(parser.nextText());
						mAd.adProbability = prob;
					} else if ("packageUrl".equals(parser.getName()) && mAd != null) {
						mAd.packageUrl = parser.nextText();
					}
					break;
				case XmlPullParser.END_TAG:
					// A frequency that closes before any push tag has been seen is not attached.
					if ("frequency".equals(parser.getName()) && mPushAd != null) {
						if (mFrequency != null)
							mPushAd.setFrequency(mFrequency);
						mFrequency = null;
					} else if ("ad".equals(parser.getName()) && mPushAd != null) {
						if (mAd != null) {
							// Ads are appended in document order, which is the order PushApi later
							// walks them.
							mPushAd.adList.add(mAd);
						}
						mAd = null;
					}
					break;
				default:
					break;
				}
				eventCode = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			// On malformed XML or a read error, any partly built result is not returned.
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// This is null if no push tag was seen, and because the fields live on the instance, a
		// second call on the same parser starts from the previous state.
		return mPushAd;

	}
}
