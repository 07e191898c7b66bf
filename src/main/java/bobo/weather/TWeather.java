/*
 * Holds one location's weather as four day entries, current conditions and location details.
 */
package bobo.weather;

public class TWeather {
	
	public TDayWeather dayArray[];
	public TCC iCc;
	public TLoc iLoc;
	public String lsup;//更新时间
	public TWeather() {
		dayArray = new TDayWeather[] {new TDayWeather(), new TDayWeather(),
				new TDayWeather(), new TDayWeather(),
				};
		iLoc = new TLoc();
		iCc = new TCC();
	}
}
