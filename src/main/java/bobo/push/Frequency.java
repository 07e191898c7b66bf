/*
 * Holds push timing limits: a network flag string, a daily cap, a three-hour-slot flag string and
 * a rate.
 */
package bobo.push;

public class Frequency {
	public int freq;
	public String netType;
	public int oneDayTimes;
	public String period;
}
