/*
 * Holds one recommended app's icon picture and its text details, each written through a setter
 * that stores its argument unchanged, with no check on null or format.
 */
package bobo.entity;

/**
 * 
 * 
 * 推荐软件
 * 
 */

public class TRecommendSoftware {

	private Picture iconlink;  //软件图标
	private String name;  //软件名称
	private String version;  //版本
	private String cost;  //价格
	private String link;  //下载地址
	private String des;  //软件介绍

	public void setIconlink(Picture iconlink) {
		this.iconlink = iconlink;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public void setCost(String cost) {
		this.cost = cost;
	}
	public void setLink(String link) {
		this.link = link;
	}
	public void setDes(String des) {
		this.des = des;
	}

}
