package bobo.weather;

/**
 * Location data; the times, sunrise and sunset are kept as raw strings.
 */
public class TLoc {
	public String city;
	public String id;
	public String sunr;//日出
	public String suns;//日落
	public String zone;//时区
	public String time;//时间
}
