/*
 * Keeps a list of favourite contacts in the common_tel table, and each method opens and closes its
 * own writable connection through DBOpenHelper. addToPhone reads the whole list with getPhoneList,
 * checks for a row with the same name, and only then calls insertToPhone. It shows a short toast
 * unless the call was made automatically. The contact name is the key for time updates and
 * deletes, while updateToPhone targets the row's _id. Lists come back newest first by the time
 * column.
 */
package bobo.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import bobo.entity.Phone;

import java.util.ArrayList;
import java.util.List;

/**
 * 常用联系人表操作
 * @package bobo.db 
 * @ClassName: DBCommonPhone 
 */
public class DBCommonPhone {

	private DBOpenHelper openHelper;
	/**
	 * Context used only to show toasts; it is kept for the lifetime of this object.
	 */
	private Context mContext;

	public DBCommonPhone(Context context) {
		mContext = context;
		openHelper = new DBOpenHelper(context);
	}
	
	/**
	 * A duplicate is an exact, case-sensitive match on p_name; the number is not compared. For
	 * example, adding name "Home" when "Home" is stored with another number shows "already exists"
	 * to a user call and does nothing for an automatic call (isSystemAuto true).
	 */
	public void addToPhone(Phone phone, boolean isSystemAuto) {
		List<Phone> phoneList = new ArrayList<Phone>();
		phoneList.addAll(getPhoneList());
		boolean isExists = false;
		if (null != phoneList && phoneList.size() > 0) {
			int size = phoneList.size();
			for (int i = 0; i < size; i++) {
				Phone p = phoneList.get(i);
				if (p.p_name.equals(phone.p_name)) {
					isExists = true;
					break;
				}
			}

			if (isExists && !isSystemAuto) {
				Toast.makeText(mContext, "已存在该常用联系人", Toast.LENGTH_SHORT).show();
				return;
			}

			if (isExists && isSystemAuto) {
				return;
			}
			
			if (isExists) {
				return;
			}

			if (!isSystemAuto) {
				Toast.makeText(mContext, "添加成功", Toast.LENGTH_SHORT).show();
			}
			// Reached only when the list is non-empty and no name matched; the else branch covers
			// an empty table, where there is nothing to compare.
			insertToPhone(phone);
			return;
		} else {
			insertToPhone(phone);
			if (!isSystemAuto) {
				Toast.makeText(mContext, "添加成功", Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void insertToPhone(Phone phone) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.execSQL("insert into common_tel (username,phone,time) values(?,?,?)",
				new Object[] { phone.p_name, phone.p_number, phone.time });
		db.close();
	}

	/**
	 * Matches by username, so every row sharing that name gets the new time and moves to the top
	 * of getPhoneList.
	 */
	public void updateToPhoneTime(Phone phone) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.execSQL("update common_tel set time=? where username=?",
				new Object[] { phone.time, phone.p_name });
		db.close();
	}

	/**
	 * Matches on _id, so phone.id must come from a Phone read by getPhoneList; a Phone built
	 * elsewhere updates no row. The time column is left as it was.
	 */
	public void updateToPhone(Phone phone) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.execSQL("update common_tel set username=?,phone=? where _id=?",
				new Object[] { phone.p_name, phone.p_number, phone.id });
		db.close();
		Toast.makeText(mContext, "编辑成功", Toast.LENGTH_SHORT).show();
	}

	public List<Phone> getPhoneList() {
		List<Phone> phoneList = new ArrayList<Phone>();
		SQLiteDatabase db = openHelper.getWritableDatabase();
		// The time column has TEXT affinity, so the sort compares text; timestamps with the same
		// number of digits still sort in time order.
		Cursor cursor = db.rawQuery("select * from common_tel order by time desc", null);
		while (cursor.moveToNext()) {
			Phone phone = new Phone();
			phone.id = cursor.getInt(cursor.getColumnIndex("_id"));
			phone.p_name = cursor.getString(cursor.getColumnIndex("username"));
			phone.p_number = cursor.getString(cursor.getColumnIndex("phone"));
			phone.time = cursor.getLong(cursor.getColumnIndex("time"));
			phoneList.add(phone);
		}
		cursor.close();
		db.close();

		return phoneList;
	}

	public void deleteToAllPhone() {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.execSQL("delete from common_tel", new Object[0]);
		db.close();
	}

	/**
	 * Deletes by name, so all rows with that name go, whatever their number or id.
	 */
	public void deleteToPhone(Phone phone) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.execSQL("delete from common_tel where username=?",
				new Object[] { phone.p_name });
		db.close();
	}
}
