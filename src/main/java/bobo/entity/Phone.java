/*
 * Holds a named phone number, its timestamp and a counter.
 */
package bobo.entity;

public class Phone {
	
	public String p_name;
	public String p_number;

	public int id;
	
	public long time;   // 接口拿回来的毫秒数
	public int count;
	public Phone(){
		count = 0;
	}
}
