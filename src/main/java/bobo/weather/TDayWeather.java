package bobo.weather;

/**
 * One day's entry; only the day index and the icons are ints, and all readings stay as raw
 * strings.
 */
public class TDayWeather {
	public int d;//天数
	public String dt;//日期
	public int dIcon;//天气图标
	public int nIcon;//夜间图标
	public String dHmid;//湿度
	public String dWind;//日风力
	public String nWind;//夜风力
	public String nTianqi;//夜晚天气
	public String dTianqi;//日间天气
	public String suns;//日落
	public String sunr;//日出
	public String nBt;//夜晚温度
	public String nHmid;//夜晚湿度
	public String dBt;//日间温度
	public String dPpcp;//降水量
	public String nPpcp;
	public String t;//当前温度
	public String hi;//最高气温
	public String low;//最低气温
}
