/*
 * Serializable record pairing a URL with an MD5 code string and two long time values.
 */
package bobo.engine;

import java.io.Serializable;

public class HttpCache implements Serializable{
	private static final long serialVersionUID = -398717822196016376L;
	
	public  String MD5Code = null;
	public String HttpUrl= null;
	public long outTime;
	public long created;
}
