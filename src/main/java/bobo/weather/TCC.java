package bobo.weather;

/**
 * Plain data holder; every value is kept as text except the two icon ids.
 */
public class TCC {
	public String lsup;//5更新时间
	public String tianqi;//5天气
	public String flik;//5体感温度
	public String hmid;//5湿度
	public String vis;//5能见度
	public String wind;//5风力
	public String bar;//5气压
	public String uv;//2紫外线质量
	public String tmp;//5温度
	public int icon;
	public int nightIcon;
	public String nightT;
}
