package bobo.entity;

/**
 * 已下载客户端信息类
 * 
 */
public class DownloadedClient {
	//保存名称 
	public String saveFile;
	//客户端名称
	public String clientName;
	//已下载数量
	public long downloadedSize;
	//文件总长度
	public long fileLength;
	//下载状态
	public int status;
	//文件地址
	public String url;
	//是否下载完成
	public String isDownloaded;
	//下载进度
	public int percent;
	//下载时间
	public String time;
	//临时文件
	public String tempFile;
	//seqId
	public int id;
	//logo图片地址
	public String clientLogoUrl;
}
