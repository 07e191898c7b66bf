package bobo.entity;

import java.util.List;

/**
 * 客户端下载信息类
 * 
 */

public class DownloadIntro{
	//已经下载的应用的数量
	public int downloadNum;
	//所属分类
	public String downloadCate;
	//已经下载的应用信息
	public List<DownloadedClient> client;
}
