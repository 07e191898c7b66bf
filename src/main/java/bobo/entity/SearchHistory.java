/*
 * Stores one search key with its long time value.
 */
package bobo.entity;

public class SearchHistory {
	
	public String key;
	
	public long time;   // 10%3，0为搜索、1为选项搜索、2电话、3短信
	

}
