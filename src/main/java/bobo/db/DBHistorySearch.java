/*
 * Keeps up to 10 recent search keywords in the searchhis table, following the same rules as the
 * call history. addToHistory reads the list newest first with getHistoryList and compares keys. It
 * then refreshes the time of an existing key, inserts a new one, or deletes the oldest and
 * inserts. Each helper opens and closes its own connection, so these steps do not run in a single
 * transaction.
 */
package bobo.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import bobo.entity.SearchHistory;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索历史操作
 * @package bobo.db 
 * @ClassName: DBHistorySearch 
 */
public class DBHistorySearch {
	
	private DBOpenHelper openHelper;
	
	/**
	 * Cap on stored keywords before the oldest one is evicted.
	 */
	private int MaxCount = 10;
	
	public DBHistorySearch(Context context) {
		openHelper = new DBOpenHelper(context);
	}
	
	/**
	 * Keys match exactly and case-sensitively. Example: with 10 keys stored and a new key "a",
	 * size 10 >= MaxCount, so searchList.get(9), the key with the oldest time, is deleted and "a"
	 * is inserted, leaving 10.
	 */
	public void addToHistory(SearchHistory search) {
		List<SearchHistory> searchList = new ArrayList<SearchHistory>();
		searchList.addAll(getHistoryList());
		if (null != searchList && searchList.size() > 0) {
			int size = searchList.size();
			boolean isExists = false;
			for (int i = 0; i < size; i++) {
				SearchHistory s = searchList.get(i);
				if (s.key.equals(search.key)) {
					isExists = true;
					break;
				}
			}

			if (isExists) {
				updateToHistory(search);
				return;
			}

			if (!isExists && size < MaxCount) {
				insertToHistory(search);
				return;
			}

			if (!isExists && size >= MaxCount) {
				SearchHistory oldHis = searchList.get(size - 1);
				deleteToHistory(oldHis);
				insertToHistory(search);
			}
		} else {
			insertToHistory(search);
		}
	}
	
	public void insertToHistory(SearchHistory search) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.execSQL(
				"insert into searchhis (key,time)values(?,?)",
				new Object[] { search.key, search.time });
		db.close();
	}
	
	/**
	 * Changing only the time moves an existing key to the top of the time-descending list without
	 * creating a second row.
	 */
	public void updateToHistory(SearchHistory search) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.execSQL(
				"update searchhis set time=? where key=?",
				new Object[] { search.time, search.key });
		db.close();
	}
	
	/**
	 * time has TEXT affinity, so the order compares text and getLong parses it back into a number.
	 */
	public List<SearchHistory> getHistoryList()  {
		List<SearchHistory> searchList = new ArrayList<SearchHistory>();
		SQLiteDatabase db = openHelper.getWritableDatabase();
		Cursor cursor = db.rawQuery(
				"select * from searchhis order by time desc", null);
		while (cursor.moveToNext()) {
			SearchHistory his = new SearchHistory();
			his.key = cursor.getString(cursor.getColumnIndex("key"));
			his.time = cursor.getLong(cursor.getColumnIndex("time"));
			searchList.add(his);
		}
		cursor.close();
		db.close();

		return searchList;
	}
	
	/**
	 * Deletes every row with that key, so any duplicates go as well.
	 */
	public void deleteToHistory(SearchHistory search) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.execSQL("delete from searchhis where key=?", new Object[] { search.key });
		db.close();
	}
	
	public void deleteToAllHistory() {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.execSQL("delete from searchhis", new Object[0]);
		db.close();
	}
}
