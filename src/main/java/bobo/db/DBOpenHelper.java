/*
 * Defines the schema of the bobo.db SQLite file, which holds seven tables for the download,
 * history, search and favourite-contact classes. Each of those classes creates its own instance of
 * this helper for the same file. The first connection opened on a new install runs onCreate, and
 * raising VERSION makes existing installs run onUpgrade on their next open.
 */
package bobo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * @package bobo.db 
 * @ClassName: DBOpenHelper 
 */
public class DBOpenHelper extends SQLiteOpenHelper {

	private static final String DBNAME = "bobo.db";
	/**
	 * Changing this number makes SQLiteOpenHelper call onUpgrade with the old and new values on
	 * devices that already have the file.
	 */
	private static final int VERSION = 2;
	private Context context;

	public DBOpenHelper(Context context) {
		super(context, DBNAME, null, VERSION);
	}

	/**
	 * Every statement uses IF NOT EXISTS, so the method can run again from onUpgrade without
	 * failing on tables that already exist.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.e("test", "onUpgrade");
		// varchar(100) columns get TEXT affinity in SQLite, so numbers written to time,
		// contentLength or fileLength are stored as text. Readers parse them back with getLong.
		db.execSQL("CREATE TABLE IF NOT EXISTS "
						+ "downloading (_id integer primary key autoincrement,"
						+ "url varchar(100),clientLogoUrl varchar(100),"
						+ "tempFile varchar(100),saveFile varchar(100),clientName varchar(100),"
						+ "contentLength varchar(100),downloadedSize INTEGER,"
						+ "downloadStatus INTEGER,isDownloaded varchar(100))");

		db.execSQL("CREATE TABLE IF NOT EXISTS downloaded(_id integer primary key autoincrement,url varchar(100)," +
						"clientLogoUrl varchar(100)," +
						"time varchar(100)," +
						"clientName varchar(100)," +
						"saveFile varchar(100)," +
						"fileLength varchar(100))");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS phonehis(_id integer primary key autoincrement," +
				"traderType integer," +
				"busi_id varchar(100)," +
				"name varchar(100)," +
				"time varchar(100)," +
				"des varchar(100)," +
				"logoId varchar(100)," +
				"url varchar(100)," +
				"adTitle varchar(100)," +
				"adLink varchar(100)," +
				"picUrl varchar(100)," +
				"picLink varchar(100)," +
				"clientTitle varchar(100)," +
				"clientLink varchar(100)," +
				"clientLogo varchar(100))");
		
		// phone and sms rows have no foreign key; they refer to a phonehis row only through
		// matching busi_id and busi_name values.
		db.execSQL("CREATE TABLE IF NOT EXISTS phone(_id integer primary key autoincrement,busi_id varchar(100),busi_name varchar(100),phone_name varchar(100),phone_num varchar(100),count integer)");
		db.execSQL("CREATE TABLE IF NOT EXISTS sms(_id integer primary key autoincrement,busi_id varchar(100),busi_name varchar(100),sms_name varchar(100),sms_num varchar(100),sms_content varchar(100))");
		db.execSQL("CREATE TABLE IF NOT EXISTS searchhis(_id integer primary key autoincrement,key varchar(100),time varchar(100))");
		db.execSQL("CREATE TABLE IF NOT EXISTS common_tel(_id integer primary key autoincrement,username varchar(100),phone varchar(100),time varchar(100))");
	}

	/**
	 * Runs onCreate again inside a transaction, which only adds tables that are missing; existing
	 * tables and rows are left as they were. A column added to an existing CREATE statement
	 * therefore reaches new installs only.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.beginTransaction(); // 手动设置开始事务
		onCreate(db);
		db.setTransactionSuccessful(); // 设置事务标志为成功，不设置会回滚
		db.endTransaction(); // 由事务的标志决定是提交事务，还是回滚事务
	}
}
