/*
 * Stores one ad-slot entry, with getters and setters for its id, picture, text and link.
 */
package bobo.entity;

/**
 * 
 * 
 * 客户端存储的一个广告位的广告
 * 
 */

public class TAd {

	private int id;  //商家id
	private Picture ADPic;  //广告图片
	private String ADcontent;  //广告语
	private String ADlink;   // 广告跳转地址
	
	/**
	 * The link and content accessors drop the AD prefix of their fields.
	 */
	public String getLink() {
		return ADlink;
	}
	public void setLink(String link) {
		ADlink = link;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public Picture getADPic() {
		return ADPic;
	}
	public void setADPic(Picture urlPic) {
		ADPic = urlPic;
	}
	public String getContent() {
		return ADcontent;
	}
	public void setContent(String content) {
		this.ADcontent = content;
	}
	
}
