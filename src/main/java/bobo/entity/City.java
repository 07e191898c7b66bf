package bobo.entity;

/**
 * loc_id arrives as a quoted string, so locId stays a String.
 */
public class City {
	
	/**
	 * 
	 * 	"name" : "贵阳市",  
		"loc_id" : "2013"  
	 */
	
	public String locId;
	
	public String name;

}
