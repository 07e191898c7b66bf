/*
 * Keeps a history of up to 20 called businesses. Each one is split over three tables: a header row
 * in phonehis, plus phone and sms child rows linked to it by the pair (busi_id, busi_name) rather
 * than by _id. addToHistory reads the headers with getBusiList, newest first. It then refreshes an
 * existing entry, inserts a new one, or evicts the oldest entry and inserts. Writes that touch
 * more than one table run in one transaction, so a header and its children are committed or rolled
 * back together. getHistroyList rebuilds complete Business objects with nested queries per header.
 */
package bobo.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import bobo.entity.Business;
import bobo.entity.Phone;
import bobo.entity.Picture;
import bobo.entity.Sms;

import java.util.ArrayList;
import java.util.List;

/**
 * 历史呼号操作
 * @package bobo.db 
 * @ClassName: DBHistoryPhone 
 */
public class DBHistoryPhone {

	private DBOpenHelper openHelper;

	/**
	 * Cap on stored headers; reaching it makes addToHistory evict before inserting.
	 */
	private int MaxCount = 20;

	public DBHistoryPhone(Context context) {
		openHelper = new DBOpenHelper(context);
	}

	/**
	 * 添加呼号历史
	 * @param business
	 */
	public void addToHistory(Business business) {
		List<Business> busiList = new ArrayList<Business>();
		busiList.addAll(getBusiList());
		if (null != busiList && busiList.size() > 0) {
			int size = busiList.size();
			boolean isExists = false;
			for (int i = 0; i < size; i++) {
				Business b = busiList.get(i);
				if (b.b_id.equals(business.b_id) && b.b_name.equals(business.b_name)) {
					isExists = true;
					break;
				}
			}
			
			if (isExists) {
				updateToHistory(business);
				return;
			}

			if (!isExists && size < MaxCount) {
				insertToHistory(business);
				return;
			}

			if (!isExists && size >= MaxCount) {
				Business oldBusi = busiList.get(size - 1);
				deleteToHistory(oldBusi);
				insertToHistory(business);
			}
		} else {
			insertToHistory(business);
		}
	}

	/**
	 * phonelist and smslist must not be null. An exception thrown inside the try skips
	 * setTransactionSuccessful, so endTransaction rolls back the header insert as well.
	 */
	public void insertToHistory(Business business) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		// A missing logo or pic URL is stored as an empty string, not null. getHistroyList reads
		// an empty string back as no Picture.
		String logoId = "";
		if (business.b_pic != null && business.b_pic.picUrl != null) {
			logoId = business.b_pic.picUrl;
		}
		String picUrl = "";
		if (business.picUrl != null && business.picUrl.picUrl != null && business.picUrl.picUrl.length() > 0) {
			picUrl = business.picUrl.picUrl;
		}
		db.beginTransaction();
		try {
			db.execSQL("insert into phonehis (traderType,busi_id,name,time,des,logoId,url,adTitle,adLink,picUrl,picLink," +
					"clientTitle,clientLink,clientLogo)" +
					"values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)", 
					new Object[] { business.traderType, business.b_id, business.b_name, business.time,
							business.b_des, logoId, business.b_url, 
							business.adTitle, business.adLink, picUrl, business.picLink,
							business.clientTitle, business.clientLink, business.clientLogo });
			// Child rows copy b_id and b_name from the header; that pair is the only link used
			// later by getHistroyList and deleteToHistory.
			List<Phone> phonelist = business.phonelist;
			for (Phone phone : phonelist) {
				db.execSQL(
						"insert into phone (busi_id,busi_name,phone_name,phone_num,count)values(?,?,?,?,?)",
						new Object[] { business.b_id, business.b_name,
								phone.p_name, phone.p_number, phone.count });
			}

			List<Sms> smslist = business.smslist;
			for (Sms sms : smslist) {
				db.execSQL(
						"insert into sms (busi_id,busi_name,sms_name,sms_num,sms_content)values(?,?,?,?,?)",
						new Object[] { business.b_id, business.b_name,
								sms.sms_name, sms.sms_num, sms.sms_content });
			}
			db.setTransactionSuccessful(); // 设置事务标志为成功，不设置会回滚
		} finally {
			db.endTransaction(); // 由事务的标志决定是提交事务，还是回滚事务
		}
		db.close();
	}

	/**
	 * Only the header time and the call counts change; names, descriptions, links and pictures
	 * stay as first stored. A phone that is not already stored matches no row and is not added,
	 * and sms rows are untouched.
	 */
	public void updateToHistory(Business business) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.beginTransaction(); 
		try {
			db.execSQL("update phonehis set time=? where busi_id=? and name=?", new Object[] { business.time, business.b_id, business.b_name });
			List<Phone> phonelist = business.phonelist;
			for (Phone phone : phonelist) {
				// "is ?" is used instead of "=" so that a null phone name or number still matches
				// a stored null, because SQLite's IS treats two nulls as equal.
				db.execSQL(
						"update phone set count=? where busi_id=? and busi_name=? and phone_name is ? and phone_num is ?",
						new Object[] { phone.count, business.b_id, business.b_name, phone.p_name, phone.p_number });
			}
			 
			db.setTransactionSuccessful(); // 设置事务标志为成功，不设置会回滚
		} finally {
			db.endTransaction(); // 由事务的标志决定是提交事务，还是回滚事务
		}
		db.close();
	}

	/**
	 * Fills only b_id and b_name, which is all addToHistory needs to match entries and all
	 * deleteToHistory needs to remove the evicted one.
	 */
	public List<Business> getBusiList() {
		List<Business> busiList = new ArrayList<Business>();
		SQLiteDatabase db = openHelper.getWritableDatabase();
		Cursor cursor = db.rawQuery(
				"select * from phonehis order by time desc", null);
		while (cursor.moveToNext()) {
			Business busi = new Business();
			busi.b_id = cursor.getString(cursor.getColumnIndex("busi_id"));
			busi.b_name = cursor.getString(cursor.getColumnIndex("name"));
			busiList.add(busi);
		}
		cursor.close();
		db.close();

		return busiList;
	}

	/**
	 * Runs two child queries on the same connection for each header while the outer cursor stays
	 * open. A history of n entries therefore costs 1 + 2n queries.
	 */
	public List<Business> getHistroyList() {
		List<Business> busiList = new ArrayList<Business>();
		SQLiteDatabase db = openHelper.getWritableDatabase();
		Cursor cursor = db.rawQuery("select * from phonehis order by time desc", null);
		
		while (cursor.moveToNext()) {
			Business busi = new Business();
			busi.traderType = cursor.getInt(cursor.getColumnIndex("traderType"));
			busi.b_id = cursor.getString(cursor.getColumnIndex("busi_id"));
			busi.b_name = cursor.getString(cursor.getColumnIndex("name"));
			busi.time = cursor.getLong(cursor.getColumnIndex("time"));
			busi.b_des = cursor.getString(cursor.getColumnIndex("des"));
			String logoId = cursor.getString(cursor.getColumnIndex("logoId"));
			busi.b_pic = logoId.length() > 0 ? new Picture(logoId, null) : null;
			busi.b_url = cursor.getString(cursor.getColumnIndex("url"));
			
			busi.adTitle = cursor.getString(cursor.getColumnIndex("adTitle"));
			busi.adLink = cursor.getString(cursor.getColumnIndex("adLink"));
			String picUrl = cursor.getString(cursor.getColumnIndex("picUrl"));
			busi.picUrl = picUrl.length() > 0 ? new Picture(picUrl, null) : null;
			busi.picLink = cursor.getString(cursor.getColumnIndex("picLink"));
			busi.clientTitle = cursor.getString(cursor.getColumnIndex("clientTitle"));
			busi.clientLink = cursor.getString(cursor.getColumnIndex("clientLink"));
			busi.clientLogo = cursor.getString(cursor.getColumnIndex("clientLogo"));
			
			// Children are selected with the same (busi_id, busi_name) pair used at insert, so
			// rows from another business with the same id but a different name are not mixed in.
			Cursor cursor_phone = db.rawQuery(
					"select * from phone where busi_id=? and busi_name=?",
					new String[] { busi.b_id, busi.b_name });
			List<Phone> phoneList = new ArrayList<Phone>();
			while (cursor_phone.moveToNext()) {
				Phone phone = new Phone();
				phone.p_name = cursor_phone.getString(cursor_phone
						.getColumnIndex("phone_name"));
				phone.p_number = cursor_phone.getString(cursor_phone
						.getColumnIndex("phone_num"));
				phone.count = cursor_phone.getInt(cursor_phone
						.getColumnIndex("count"));
				phoneList.add(phone);
			}
			busi.phonelist = phoneList;
			cursor_phone.close();

			Cursor cursor_sms = db.rawQuery(
					"select * from sms where busi_id=? and busi_name=?",
					new String[] { busi.b_id, busi.b_name });
			List<Sms> smsList = new ArrayList<Sms>();
			while (cursor_sms.moveToNext()) {
				Sms sms = new Sms();
				sms.sms_name = cursor_sms.getString(cursor_sms.getColumnIndex("sms_name"));
				sms.sms_num = cursor_sms.getString(cursor_sms.getColumnIndex("sms_num"));
				sms.sms_content = cursor_sms.getString(cursor_sms.getColumnIndex("sms_content"));
				smsList.add(sms);
			}
			busi.smslist = smsList;
			cursor_sms.close();
			busiList.add(busi);
		}

		cursor.close();
		db.close();	

		return busiList;
	}

	/**
	 * 删除所有呼号历史
	 */
	public void deleteToAllHistory() {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.beginTransaction(); // 手动设置开始事务
		try {
			db.execSQL("delete from phonehis", new Object[0]);
			db.execSQL("delete from phone", new Object[0]);
			db.execSQL("delete from sms", new Object[0]);
			db.setTransactionSuccessful(); // 设置事务标志为成功，不设置会回滚
		} finally {
			db.endTransaction(); // 由事务的标志决定是提交事务，还是回滚事务
		}
		db.close();
	}

	/**
	 * 删除历史呼号
	 * @param busi
	 */
	public void deleteToHistory(Business busi) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.beginTransaction(); // 手动设置开始事务
		try {
			db.execSQL("delete from phonehis where busi_id=? and name=?",
					new Object[] { busi.b_id, busi.b_name });
			db.execSQL("delete from phone where busi_id=? and busi_name=?", new Object[] { busi.b_id, busi.b_name });// 批量删除
			db.execSQL("delete from sms where busi_id=? and busi_name=?", new Object[] { busi.b_id, busi.b_name });
			db.setTransactionSuccessful(); // 设置事务标志为成功，不设置会回滚
		} finally {
			db.endTransaction(); // 由事务的标志决定是提交事务，还是回滚事务
		}
		db.close();
	}

}
