/*
 * Reads a user profile from an XML stream with the Android pull parser and copies the text of
 * known child tags into a UserInfo object. The method walks events in order: a user start tag
 * creates a new object, and each later recognised tag fills one field from its text. Three tags
 * (credit, taobaocredit, complete) go through UiUtils.str2int and the rest are stored as strings.
 * The result is kept in an instance field, so it carries over between calls on the same parser.
 */
package bobo.xmlParsing;

import android.util.Log;
import android.util.Xml;

import bobo.entity.UserInfo;
import bobo.tools.UiUtils;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UserInfoXmlParser {

    /**
     * Holds the object being filled and is never reset at the start of getUserInfo, so a stream
     * with no user element returns whatever an earlier call left here, or null on a fresh
     * instance.
     */
    private UserInfo user;

    /**
     * 解析输入流 得到UserInfo对象
     *
     * @param inputStream 输入流
     * @return user对象
     */
    public UserInfo getUserInfo(InputStream inputStream) {
        Log.e("User", "read xml....");
        XmlPullParser xmlPullParser = Xml.newPullParser();
        try {
            // The encoding is given explicitly, so the stream is decoded as UTF-8.
            xmlPullParser.setInput(inputStream, "UTF-8");
            int eventType = xmlPullParser.getEventType();
            // Tags are matched only by name, at any depth, so a known tag nested inside an
            // unrecognised element still fills a field; unknown tags are skipped and the loop
            // walks into their children.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // 判断如果起始标签为user
                        if ("user".equals(xmlPullParser.getName())) {
                            // Each user start tag replaces the object, so with several user
                            // elements only the fields read after the last one are returned.
                            user = new UserInfo();
                        } else {
                            // 判断需要的标签
                            if ("username".equals(xmlPullParser.getName())) {
                                // Field tags that appear before any user tag find a null object
                                // and are ignored; the parser stays on that start tag and reaches
                                // its text on the next step.
                                if (user != null) {
                                    // nextText reads the element's text and leaves the parser on
                                    // its end tag, so the next call at the loop bottom moves past
                                    // the whole element.
                                    user.username = xmlPullParser.nextText();
                                }
                            } else if ("nickname".equals(xmlPullParser.getName())) {
                                if (user != null) {
                                    user.nickname = xmlPullParser.nextText();
                                }
                            } else if ("mobile".equals(xmlPullParser.getName())) {
                                if (user != null) {
                                    user.mobile = xmlPullParser.nextText();
                                }
                            } else if ("gender".equals(xmlPullParser.getName())) {
                                if (user != null) {
                                    user.gender = xmlPullParser.nextText();
                                }
                            } else if ("birthday".equals(xmlPullParser.getName())) {
                                if (user != null) {
                                    user.birthday = xmlPullParser.nextText();
                                }
                            } else if ("city".equals(xmlPullParser.getName())) {
                                if (user != null) {
                                    user.city = xmlPullParser.nextText();
                                }
                            } else if ("credit".equals(xmlPullParser.getName())) {
                                if (user != null) {
                                    // For example, <credit>5</credit> stores UiUtils.str2int("5"),
                                    // while a string field such as username keeps the text as it
                                    // stands.
                                    user.credit = UiUtils.str2int(xmlPullParser.nextText());
                                }
                            } else if ("taobaocredit".equals(xmlPullParser.getName())) {
                                if (user != null) {
                                    user.taobaocredit = UiUtils.str2int(xmlPullParser.nextText());
                                }
                            } else if ("email".equals(xmlPullParser.getName())) {
                                if (user != null) {
                                    user.email = xmlPullParser.nextText();
                                }
                            } else if ("note".equals(xmlPullParser.getName())) {
                                if (user != null) {
                                    user.note = xmlPullParser.nextText();
                                }
                            } else if ("password".equals(xmlPullParser.getName())) {
                                if (user != null) {
                                    user.password = xmlPullParser.nextText();
                                }
                            } else if ("id".equals(xmlPullParser.getName())) {
                                if (user != null) {
                                    user.id = xmlPullParser.nextText();
                                }
                            } else if ("score".equals(xmlPullParser.getName())) {
                                if (user != null) {
                                    user.score = xmlPullParser.nextText();
                                }
                            } else if ("level".equals(xmlPullParser.getName())) {
                                if (user != null) {
                                    user.level = xmlPullParser.nextText();
                                }
                            } else if ("faith".equals(xmlPullParser.getName())) {
                                if (user != null) {
                                    user.faith = xmlPullParser.nextText();
                                }
                            } else if ("complete".equals(xmlPullParser.getName())) {
                                if (user != null) {
                                    user.complete = UiUtils.str2int(xmlPullParser.nextText());
                                }
                            } else if ("lianghao".equals(xmlPullParser.getName())) {
                                if (user != null) {
                                    user.lianghao = xmlPullParser.nextText();
                                }
                            } else if ("regdate".equals(xmlPullParser.getName())) {
                                if (user != null) {
                                    user.regdate = xmlPullParser.nextText();
                                }
                            }
                        }
                        break;
                    // End tags and all other events (text, whitespace) need no action because
                    // values are taken through nextText at the start tag.
                    case XmlPullParser.END_TAG:
                        break;
                    default:
                        break;
                }
                eventType = xmlPullParser.next();
            }
            // Null when no user start tag was seen in this stream and none was left from an
            // earlier call.
            return user;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            // A malformed document or read error returns null, but any object built so far stays
            // in the field.
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Runs on success and failure alike, so the caller's stream is always closed here
                // and cannot be read again.
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
