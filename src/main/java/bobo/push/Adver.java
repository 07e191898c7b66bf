/*
 * Holds one advertised app's fields, filled by the XML parser and read when choosing an ad and
 * building its notification.
 */
package bobo.push;

public class Adver {
	public String id;
	public String adverName;
	public String appName;
	public String slogan;
	public String intro;
	public int version;
	public String showOrder;
	public String pushPeriod;
	public int adProbability;
	public String packageUrl;
}
