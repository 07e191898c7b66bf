/*
 * Carries one business listing: names, link, image, description, contacts, and the fields used to
 * show its client and ad.
 */
package bobo.entity;

import java.util.List;

public class Business {
	
	public String b_id;
	
	public String b_name;
	public String b_name_pinyin;
	
	public String b_url;
	
	public Picture b_pic;
	
	public String b_des;
	
	public long time;   // 单位毫秒
	
	public String cateName;
	
	/**
	 * Both lists start as null, and nothing here creates them.
	 */
	public List<Phone> phonelist;
	public List<Sms> smslist;
	
	public String picLink;
	public Picture picUrl;
	
	
	public int traderType;   // 1为自然，2为渠道，3为地区冠名，4为精品专区，5为行业专区，6为标杆，7为大搜索客户
	
	public String clientTitle;
	public String clientLogo;
	public String clientLink;
	
	public String adTitle;
	public String adLink;
	
}
