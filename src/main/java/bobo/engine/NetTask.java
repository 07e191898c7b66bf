/*
 * Holds one download request for RemoteResRefresh: the URL, the message code and id handed to
 * HttpEngine, and the Context. It does not override equals, so list lookups compare instances by
 * identity.
 */
package bobo.engine;

import android.content.Context;

public class NetTask {
	private String url;
	private int msgwhat;
	private Context context;
	private int funengid;

	public int getFunengid() {
		return funengid;
	}

	public void setFunengid(int funengid) {
		this.funengid = funengid;
	}

	public String getUrl() {
		return url;
	}

	public Context getContext() {
		return context;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getMsgwhat() {
		return msgwhat;
	}

	public void setMsgwhat(int msgwhat) {
		this.msgwhat = msgwhat;
	}

	
	public void setContext(Context context) {
		this.context = context;
	}

	public NetTask(String url, int msgwhat, Context context,int funengid) {
		super();
		this.url = url;
		this.msgwhat = msgwhat;
		this.context = context;
		this.funengid = funengid;

	}

}
