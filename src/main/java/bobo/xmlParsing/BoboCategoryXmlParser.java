/*
 * Reads a category XML stream with a pull parser and returns a list of BoboCategory objects, one
 * per item element, or null when parsing or reading fails. Each item gathers businesses from tag
 * elements, which hold phone and sms entries, plus ads. The fields act as the parser's cursor:
 * whichever of mAd, mSms, mPhone or mBusi is currently open decides where shared child names such
 * as name, url, number or content are stored. When an item closes, initBusiness turns its
 * businesses and first ad into display rows.
 */
package bobo.xmlParsing;

import android.content.Context;
import android.util.Xml;

import bobo.entity.Ad;
import bobo.entity.BoboCategory;
import bobo.entity.Business;
import bobo.entity.Phone;
import bobo.entity.Picture;
import bobo.entity.Sms;
import bobo.pinyin.PinyinUtil;
import bobo.tools.UiUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BoboCategoryXmlParser {
	private List<BoboCategory> mCateList;
	private BoboCategory mCate;
	private List<Business> mBusiList;
	private Business mBusi;
	private List<Ad> mAdList;
	private Ad mAd;
	private List<Phone> mPhoneList;
	private Phone mPhone;
	private List<Sms> mSmsList;
	private Sms mSms;
	/**
	 * Set from the list element's attributes and copied into each category when its item closes,
	 * so the list start tag must come before the items.
	 */
	private String ts;
	private String locId;
	
	private Context m_context;

	public BoboCategoryXmlParser(Context context) {
		this.m_context = context;
	}

	public List<BoboCategory> getCategory(InputStream inStream) {
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(inStream, "UTF-8");
			int eventCode = parser.getEventType(); 

			while (eventCode != XmlPullParser.END_DOCUMENT) {
				switch (eventCode) {
				case XmlPullParser.START_DOCUMENT:
					mCateList = new ArrayList<BoboCategory>();
					break;					
				case XmlPullParser.START_TAG:
					// Kept separate from the else-if chain below, so a list tag is checked on its
					// own and never also treated as a child element.
					if ("list".equals(parser.getName())) {
						ts = parser.getAttributeValue(null, "ts");
						locId = parser.getAttributeValue(null, "locId");
					}
					if ("item".equals(parser.getName())) {
						mCate = new BoboCategory();
						mBusiList = new ArrayList<Business>();
						mAdList =  new ArrayList<Ad>();
						String id = parser.getAttributeValue(null, "id");
						String name = parser.getAttributeValue(null, "name");
						String logoId = parser.getAttributeValue(null, "logoId");
						String piclink = UiUtils.buildPicLink(logoId, 0);
						String des = parser.getAttributeValue(null, "des");
						mCate.id = id;
						mCate.name = name;
						mCate.des = des;
						mCate.pic = new Picture(piclink, null);
					} else if ("tag".equals(parser.getName())) {
						mBusi = new Business();
						mPhoneList = new ArrayList<Phone>();
						mSmsList = new ArrayList<Sms>();						
						mBusi.b_id = parser.getAttributeValue(null, "id");
						mBusi.traderType = UiUtils.str2int(parser.getAttributeValue(
								null, "traderType"));					
					} else if ("name".equals(parser.getName())) {
						// The innermost open object wins: sms, then phone, then business; a name
						// with none of these open is skipped.
						if (mSms != null) {
							mSms.sms_name = parser.nextText();
						} else if (mPhone != null) {
							mPhone.p_name = parser.nextText();
						} else if (mBusi != null) {
							mBusi.b_name = parser.nextText();
						}
					} else if ("des".equals(parser.getName())) {
						mBusi.b_des = parser.nextText();
					} else if ("logoId".equals(parser.getName())) {
						// An open ad takes precedence over the business, so logoId and url inside
						// an ad never overwrite the business's fields.
						if (mAd != null) {
							String b_piclink = UiUtils.buildPicLink(parser.nextText(), 0);
							mAd.ad_pic = new Picture(b_piclink, null);
						} else if (mBusi != null) {
							String b_piclink = UiUtils.buildPicLink(parser.nextText(), 0);
							mBusi.b_pic = new Picture(b_piclink, null);
						}
					} else if ("url".equals(parser.getName())) {
						if (mAd != null) {
							mAd.ad_url = parser.nextText();
						} else if (mBusi != null) {
							mBusi.b_url = parser.nextText();
						}
					} else if ("adTitle".equals(parser.getName())) {
						mBusi.adTitle = parser.nextText();
					} else if ("adLink".equals(parser.getName())) {
						mBusi.adLink = parser.nextText();
					} else if ("picUrl".equals(parser.getName())) {
						String picurl = UiUtils.buildPicLink(parser.nextText(), 0);
						mBusi.picUrl = new Picture(picurl, null);
					} else if ("picLink".equals(parser.getName())) {
						mBusi.picLink = parser.nextText();
					} else if ("clientTitle".equals(parser.getName())) {
						mBusi.clientTitle = parser.nextText();
					} else if ("clientLink".equals(parser.getName())) {
						mBusi.clientLink = parser.nextText();
					} else if ("clientLogo".equals(parser.getName())) {
						// Unlike picUrl, the client logo is kept as the built link string rather
						// than wrapped in a Picture.
						String logoUrl = UiUtils.buildPicLink(parser.nextText(), 0);
						mBusi.clientLogo = logoUrl;
					} else if ("phone".equals(parser.getName())) {
						// Phone and sms objects start empty here; their name and number children
						// fill them until their end tags close them.
						mPhone = new Phone();
					} else if ("number".equals(parser.getName())) {
						if (mSms != null) {
							mSms.sms_num = parser.nextText();
						} else if (mPhone != null){
							mPhone.p_number = parser.nextText();
						}
					} else if ("sms".equals(parser.getName())) {
						mSms = new Sms();
					} else if ("content".equals(parser.getName())) {												
						if (mAd != null) {
							mAd.ad_context = parser.nextText();
						} else if (mSms != null) {
							mSms.sms_content = parser.nextText();
						}
					} else if ("ad".equals(parser.getName())) {
						mAd = new Ad();						
					} else if ("id".equals(parser.getName())) {
						mAd.ad_id = parser.nextText();
					}
					break;
				case XmlPullParser.END_TAG:
					// Each end tag stores the innermost object in its list and nulls it, so later
					// shared-name children route to the enclosing object again.
					if ("ad".equals(parser.getName())) {
						mAdList.add(mAd);
						mAd = null;
					} else if ("sms".equals(parser.getName())) {
						mSmsList.add(mSms);
						mSms = null;
					} else if ("phone".equals(parser.getName())) {
						mPhoneList.add(mPhone);
						mPhone = null;
					} else if ("tag".equals(parser.getName())) {	
						// The pinyin form of the business name is computed with PinyinUtil and
						// stored alongside it.
						String busi_name = mBusi.b_name;
						String pinyin = PinyinUtil.toPinyin(m_context, busi_name);
						mBusi.b_name_pinyin = pinyin;
						// The phone and sms lists are handed over by reference; the next tag start
						// creates fresh lists rather than clearing these.
						mBusi.phonelist = mPhoneList;
						mBusi.smslist = mSmsList;
						// Reads the open category's name, so every tag must sit inside an item.
						mBusi.cateName = mCate.name; 
						mBusiList.add(mBusi);
						mBusi = null;
					} else if ("item".equals(parser.getName())) {
						mCate.ts = ts;
						mCate.locId = locId;
						mCate.adlist = mAdList;
						mCate.businesslist = mBusiList;
						// Must run after businesslist and adlist are assigned and before mCate is
						// nulled, because initBusiness reads both from mCate.
						initBusiness();
						mCateList.add(mCate);
						mCate = null;
					}
					break;
				}
				eventCode = parser.next();
			}
			return mCateList;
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
		// Reached only after an XmlPullParserException or IOException has been printed; the stream
		// is closed in finally either way.
		return null;
	}
	
	/**
	 * Packs the open category's businesses two per row into maps: even indexes go under busi1, odd
	 * under busi2. A row is emitted after each odd index or at the last business, so 3 businesses
	 * give rows {busi1:b0, busi2:b1} and {busi1:b2}. If the category has ads, one extra row
	 * holding only the first ad under "ad" is appended. The result becomes mCate.content; with no
	 * businesses only the ad row, if any, is produced.
	 */
	public void initBusiness() {
		if (mCate != null) {		
			List<HashMap<String, Object>> busiMap = new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object> map = null;
			for (int i = 0; i < mCate.businesslist.size(); i ++) {
				if (i % 2 == 0) {
					map = new HashMap<String, Object>();
				}
				if (i % 2 == 0) {
					if (map != null) {
						map.put("busi1", mCate.businesslist.get(i));
					}
				} else if (i % 2 == 1) {
					if (map != null)
					map.put("busi2", mCate.businesslist.get(i));
				}	
				// map is never null here because index 0 always creates one; the empty "business"
				// entry marks the row as a business row rather than an ad row.
				if (i % 2 == 1 || i == mCate.businesslist.size() - 1) {
					map.put("business", "");
					busiMap.add(map);
				}
			}
			List<Ad> adList = mCate.adlist;
			if (adList != null && adList.size() > 0) {
				HashMap<String, Object> adMap = new HashMap<String, Object>();
				adMap.put("ad", adList.get(0));
				busiMap.add(adMap);
			}
			mCate.content = busiMap;			
		}
	}
}
