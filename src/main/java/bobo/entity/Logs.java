package bobo.entity;

/**
 * Count fields are kept as Strings; parse them before comparing or adding.
 */
public class Logs {
	
	public String id;
	
	//使用对象
	public String tagId;
	
	//商家ID
	public String itemId;
	
	//关键词
	public String key;
	
	//连接
	public String content;
	
	//查询商家数量
	public String itemNum;
	
	//查询
	public String tagNum;
	
	//日志记录时间
	public String created;

	//搜索页面1二层页面2
	public int type;
	
	//点击数
	public String hit;
	
	public String number;
	
}
