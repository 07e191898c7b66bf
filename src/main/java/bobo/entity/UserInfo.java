package bobo.entity;

public class UserInfo {
	/**
	 * 用户信息
	 */
	public String username;
	public String password;
	public int credit;
	public String level; //美女大V之类
	public String email; //邮箱
	/*
	 *  自己填的城市名称

		1、上海2、苏州3、南京4、温州5、无锡 6、杭州7、济南8、沈阳9、成都10、广州
		11、北京12、重庆13、昆明14、石家庄15、合肥16、湖南 17、深圳18、武汉19、宁波20、温州（可后续扩充，一旦扩充，第一阶段必须全部扩充）
		21、香港
	 */
	public String city;
	public String nickname; //昵称

	/**
	 * Held as a String, so compare with "0", "1" or "2".
	 */
	public String gender;//性別：0為不公開 1:男 2:女
	public String id; //号码
	public String mobile; //当前登录手机号
	public String lianghao;  //谐音号码
	public int taobaocredit; //淘宝信用等级
	/**
	 * A String, unlike the int credit fields; parse before arithmetic.
	 */
	public String score; //积分
	public String birthday; //生日
	public String note; //签名
	public String faith; //宗教
	public int complete; //完成度



	public String regdate;
	
}
