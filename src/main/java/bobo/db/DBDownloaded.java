/*
 * Records finished downloads in the downloaded table, one row per save, and each call opens and
 * closes its own connection. getDownloadedList returns rows newest first, and deleteToDownloaded
 * and deleteToAllDownloaded remove rows by url or all at once.
 */
package bobo.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import bobo.entity.DownloadedClient;

import java.util.ArrayList;
import java.util.List;

/**
 * 已下载安全帮手表操作
 * @package bobo.db 
 * @ClassName: DBDownloaded 
 */
public class DBDownloaded {

	private DBOpenHelper openHelper;

	public DBDownloaded(Context context) {
		openHelper = new DBOpenHelper(context);
	}

	/**
	 * 添加已下载记录
	 * @param download
	 */
	public void saveToDownloaded(DownloadedClient download) {
		// There is no check for an existing url, so saving the same url twice stores two rows, and
		// deleteToDownloaded then removes both.
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.execSQL(
						"insert into downloaded(url,clientLogoUrl,time,clientName,saveFile,fileLength) values(?,?,?,?,?,?)",
						new Object[] { download.url, download.clientLogoUrl,
								download.time, download.clientName,
								download.saveFile, download.fileLength });
		db.close();
	}

	/**
	 * 返回已下载列表
	 * @return List<DownloadedClient>
	 */
	public List<DownloadedClient> getDownloadedList() {
		List<DownloadedClient> downloadList = new ArrayList<DownloadedClient>();
		SQLiteDatabase db = openHelper.getWritableDatabase();
		Cursor cursor = db.rawQuery(
				"select * from downloaded order by time desc", null);
		while (cursor.moveToNext()) {
			DownloadedClient client = new DownloadedClient();
			client.url = cursor.getString(cursor.getColumnIndex("url"));
			client.clientLogoUrl = cursor.getString(cursor.getColumnIndex("clientLogoUrl"));
			client.saveFile = cursor.getString(cursor.getColumnIndex("saveFile"));
			client.clientName = cursor.getString(cursor.getColumnIndex("clientName"));
			// fileLength is stored in a TEXT-affinity column and parsed back to a long by getLong.
			client.fileLength = cursor.getLong(cursor.getColumnIndex("fileLength"));
			client.time = cursor.getString(cursor.getColumnIndex("time"));
			downloadList.add(client);
		}
		cursor.close();
		db.close();

		return downloadList;
	}

	/**
	 * 删除下载完成记录
	 * @param download
	 */
	public void deleteToDownloaded(DownloadedClient download) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.execSQL("delete from downloaded where url=?",
				new Object[] { download.url });
		db.close();
	}

	/**
	 * Clears the whole table in one statement; tables used by the other classes are not touched.
	 */
	public void deleteToAllDownloaded() {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.execSQL("delete from downloaded", new Object[0]);
		db.close();
	}
}
