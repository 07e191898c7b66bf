/*
 * Bundles a category's metadata with its ads, businesses and untyped content.
 */
package bobo.entity;

import java.util.HashMap;
import java.util.List;

public class BoboCategory {
	
	public String id;
	
	public String locId;
	
	public String name;
	
	public Picture pic;
	  
	public String des;
	
	public String ts;
	
	/**
	 * Map values are untyped, so readers must cast them.
	 */
	public List<HashMap<String, Object>> content;
	
	public List<Ad> adlist;
	
	public List<Business> businesslist;

}
