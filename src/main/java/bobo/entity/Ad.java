/*
 * Holds one ad's id, text, picture and link as public fields.
 */
package bobo.entity;

public class Ad {
	
	public String ad_id;
	
	public String ad_context;
	
	public Picture ad_pic;
	
	public String ad_url;
}
