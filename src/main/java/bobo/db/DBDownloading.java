/*
 * Tracks downloads in progress in the downloading table, with one row per url that holds file
 * paths, total length, bytes so far and a status code. saveToDownloading creates the row, and the
 * three update methods then change parts of it, all matched by url. The url must therefore stay
 * the same for a download's whole life and should be unique among rows. getDownloadingList reads
 * everything back so progress can be restored, and the delete methods remove the row by url or all
 * rows.
 */
package bobo.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import bobo.entity.DownloadedClient;

import java.util.ArrayList;
import java.util.List;

/**
 * 正在下载表操作
 * @package bobo.db 
 * @ClassName: DBDownloading 
 */
public class DBDownloading {

	private DBOpenHelper openHelper;

	public DBDownloading(Context context) {
		openHelper = new DBOpenHelper(context);
	}

	/**
	 * The object's fileLength goes into the contentLength column, and status goes into
	 * downloadStatus. getDownloadingList uses the same mapping in reverse.
	 */
	public void saveToDownloading(DownloadedClient download) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.execSQL(
				"insert into downloading (url,clientLogoUrl,tempFile,saveFile,clientName,"
						+ "contentLength,downloadedSize,downloadStatus,isDownloaded)values(?,?,?,?,?,?,?,?,?)",
				new Object[] { download.url, download.clientLogoUrl,
						download.tempFile, download.saveFile,
						download.clientName, download.fileLength,
						download.downloadedSize, download.status, download.isDownloaded });
		db.close();
	}

	/**
	 * 更新下载状态
	 * @param download
	 */
	public void updateToDownloading(DownloadedClient download) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.execSQL(
				"update downloading set downloadStatus=? where url=?",
				new Object[] { download.status, download.url });
		db.close();
	}

	/**
	 * Writes progress and status in one statement, so the two columns never disagree after a
	 * single call.
	 */
	public void updateToDownloadedSize(DownloadedClient download) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.execSQL(
				"update downloading set downloadedSize=?,downloadStatus=? where url=?",
				new Object[] { download.downloadedSize, download.status,
						download.url });
		db.close();
	}

	/**
	 * Sets the file paths and total length once they are known, matched by url, without touching
	 * progress or status.
	 */
	public void updateToDownloadingClient(DownloadedClient download) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.execSQL(
				"update downloading set tempFile=?,saveFile=?,contentLength=?"
						+ "where url=?",
				new Object[] { download.tempFile, download.saveFile,
						download.fileLength, download.url });
		db.close();
	}

	/**
	 * There is no ORDER BY, so rows come back in whatever order SQLite returns them, unlike the
	 * time-sorted lists elsewhere.
	 */
	public List<DownloadedClient> getDownloadingList() {
		List<DownloadedClient> downloadList = new ArrayList<DownloadedClient>();
		SQLiteDatabase db = openHelper.getWritableDatabase();
		Cursor cursor = db.rawQuery("select * from downloading", null);
		while (cursor.moveToNext()) {
			DownloadedClient client = new DownloadedClient();
			client.id = cursor.getInt(cursor.getColumnIndex("_id"));
			client.url = cursor.getString(cursor.getColumnIndex("url"));
			client.clientLogoUrl = cursor.getString(cursor.getColumnIndex("clientLogoUrl"));
			client.tempFile = cursor.getString(cursor.getColumnIndex("tempFile"));
			client.saveFile = cursor.getString(cursor.getColumnIndex("saveFile"));
			client.clientName = cursor.getString(cursor.getColumnIndex("clientName"));
			client.fileLength = cursor.getLong(cursor.getColumnIndex("contentLength"));
			// downloadedSize is read with getInt, so a stored value above Integer.MAX_VALUE would
			// not come back intact, while contentLength is read as a long.
			client.downloadedSize = cursor.getInt(cursor.getColumnIndex("downloadedSize"));
			client.status = cursor.getInt(cursor.getColumnIndex("downloadStatus"));
			// isDownloaded is kept and returned as a string, exactly as it was stored.
			client.isDownloaded = cursor.getString(cursor.getColumnIndex("isDownloaded"));
			downloadList.add(client);
		}
		cursor.close();
		db.close();

		return downloadList;
	}

	/**
	 * 删除正在下载的记录
	 * @param download
	 */
	public void deleteToDownloading(DownloadedClient download) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.execSQL("delete from downloading where url=?",
				new Object[] { download.url });
		db.close();
	}

	public void deleteToAllDownloading() {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.execSQL("delete from downloading", new Object[0]);
		db.close();
	}
}
