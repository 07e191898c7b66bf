/*
 * Keeps an ordered list of TWeather entries in a Vector, read and removed by position.
 */
package bobo.weather;

import java.util.Vector;

public class TWeatherList {
	private Vector vList; 
	
	public TWeatherList() {
		vList = new Vector();
	}
	
	public TWeather getWeather(int aIndex) {
		// Only indexes past the end return null; a negative index reaches elementAt, which throws.
		if (aIndex >= vList.size()) {
			return null;
		}
		return (TWeather) vList.elementAt(aIndex);	
	}
	
	public void addWeather(TWeather aInfo) {
		vList.addElement(aInfo);
	}

	public void delWeather(int aIndex) {
		vList.removeElementAt(aIndex);
	}
	
	public void delAll() {
		vList.removeAllElements();
	}
	
	public int count() {
		return vList.size();
	}
}
