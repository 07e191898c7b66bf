/*
 * Converts text with pinyin4j's PinyinHelper, reading each char on its own and building the output
 * format afresh on every call.
 */
package bobo.pinyin;

import android.content.Context;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinyinUtil {

	/**
	 * 汉字换成小写无声调的拼音连在一起，如"肯德基"为"kendeji"，其他字符不变；多音字取第一个读音。
	 * str为null时返回null
	 */
	public static String toPinyin(Context context, String str) {
		if (str == null) {
			return null;
		}
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// WITH_V writes ü as the letter v, so every reading it returns is made of ASCII letters.
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		StringBuilder sb = new StringBuilder();
		try {
			for (int i = 0; i < str.length(); i++) {
				char c = str.charAt(i);
				String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
				// PinyinHelper gives no reading for characters such as digits or Latin letters,
				// which pass through unchanged and keep their case; e.g. "KFC肯德基" gives
				// "KFCkendeji".
				if (pinyins != null && pinyins.length > 0) {
					sb.append(pinyins[0]);
				} else {
					sb.append(c);
				}
			}
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			e.printStackTrace();
			// A format error discards the partial result, so null means either null input or this
			// failure.
			return null;
		}
		return sb.toString();
	}
}
