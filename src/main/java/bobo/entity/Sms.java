/*
 * Holds an SMS entry's name, number and message text.
 */
package bobo.entity;

public class Sms {
	
	public String sms_name;
	public String sms_num;
	public String sms_content;
	

}
