/*
 * Records and queries per-day interactions in the local SQLite store built by MyDatabaseHelper.
 * One shared instance wraps a single helper. Each method opens the database, runs its query or
 * write, and closes the cursor and then the database before returning. Timestamps are written as
 * yyyyMMddHHmmss strings, so sorting them as text matches time order. Shop ids are spliced into
 * the SQL text, while the user-name table uses bound arguments.
 */
package com.bratetra.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bratetra.sellerix.util.MyUtil;

import java.util.Calendar;
import java.util.Date;

public class MyDatabaseOperation {
	
	static MyDatabaseOperation instance = null;
	MyDatabaseHelper databaseHelper = null;
	public MyDatabaseOperation(Context context)
	{
		databaseHelper = new MyDatabaseHelper(context);
	}
	/**
	 * Creates the shared instance lazily; the context from the first call builds the helper, and
	 * contexts passed later are ignored.
	 */
	public static MyDatabaseOperation getInstance(Context context)
	{
		if(instance == null)
		{
			instance = new MyDatabaseOperation(context);
		}
		return instance;
	}
	
	/**
	 * Returns true only when the newest love row for the shop is stamped on the same calendar
	 * year, month and day as now, in the default time zone; e.g. a row from 23:59 the previous day
	 * gives false.
	 */
	public boolean islove(long shop_id)
	{		
		boolean result = false;
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		// Descending text order on love_time picks the latest stamp, because the fixed-width digit
		// format compares the same way as the times.
		Cursor cursor = db.rawQuery("select * from love" + 
				" where shop_id=" + shop_id + " order by love_time desc limit 1", null);
		if(cursor.moveToFirst() && cursor.getCount() > 0)
		{
			String str_love_time = cursor.getString(1);
			if(null != str_love_time && !str_love_time.equals(""))
			{
				// If parsing gives null, the result stays false.
				Date last = MyUtil.StringToDate(str_love_time, "yyyyMMddHHmmss");
				if(last != null)
				{
					Calendar c1 = Calendar.getInstance();
					c1.setTime(last);
					
					Calendar c2 = Calendar.getInstance();
					Date currentTime = new Date();
					c2.setTime(currentTime);
					
					if(c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
						&& c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)
						&& c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH))
					{
						result = true;
					}
				}
			}
				
		}
		cursor.close();
		db.close();
		return result;
	}
	
	/**
	 * Adds a new row on every call rather than replacing one, since love has no key; islove reads
	 * only the latest row.
	 */
	public void addLove(long shop_id)
	{		
		String nowDate = MyUtil.getFormatDateStr("yyyyMMddHHmmss");
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		db.execSQL("insert into love" +
				" (shop_id,love_time) values (" + shop_id + ",'" + nowDate + "')");
		db.close();
	}
	
	/**
	 * Clears all three tables by dropping them and recreating them empty through the helper's
	 * onCreate, without changing the schema version.
	 */
	public void destory()
	{
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		db.execSQL("drop table if exists love");
		db.execSQL("drop table if exists fan");
		db.execSQL("drop table if exists myfan");
		databaseHelper.onCreate(db);
		db.close();
	}
	
	/**
	 * Selects first because fan's shop_id is a primary key, so inserting a second row for the same
	 * id would fail; a hit updates last_time and a miss inserts.
	 */
	public void addFan(long shop_id)
	{		
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		boolean result = false;
		Cursor cursor = db.rawQuery("select * from fan" + 
				" where shop_id=" + shop_id, null);
		if(cursor.moveToFirst() && cursor.getCount() > 0)
		{
			result= true;
		}
		cursor.close();
		
		String nowDate = MyUtil.getFormatDateStr("yyyyMMddHHmmss");
		if(result)
		{
			db.execSQL("update fan" +
					" set last_time='" + nowDate + "' where shop_id=" + shop_id);
		}else
		{
			db.execSQL("insert into fan" +
					" (shop_id,last_time) values (" + shop_id + ",'" + nowDate + "')");
		}
		db.close();
	}
	
	/**
	 * Returns last_time, which is column 1 of select * in table order, or an empty string when the
	 * shop has no row.
	 */
	public String getFanLastTime(long shop_id)
	{
		String last_time = "";
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from fan" + 
				" where shop_id=" + shop_id, null);
		if(cursor.moveToFirst() && cursor.getCount() > 0)
		{
			last_time = cursor.getString(1);
		}
		cursor.close();
		db.close();
		return last_time;
	}
	
	/**
	 * Uses the same select-then-update-or-insert as addFan, keyed by user_name with bound
	 * arguments; String.valueOf turns a null name into the text "null".
	 */
	public void addMyFan(String user_name)
	{		
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		boolean result = false;
		Cursor cursor = db.rawQuery("select * from myfan" + 
				" where user_name=?", new String[] { String.valueOf(user_name) });
		if(cursor.moveToFirst() && cursor.getCount() > 0)
		{
			result= true;
		}
		cursor.close();
		
		String nowDate = MyUtil.getFormatDateStr("yyyyMMddHHmmss");
		if(result)
		{
			db.execSQL("update myfan" +
					" set last_time=? where user_name=?", new Object[] { nowDate, String.valueOf(user_name) });
		}else
		{
			db.execSQL("insert into myfan" +
					" (user_name,last_time) values (?,?)", new Object[] { String.valueOf(user_name), nowDate });
		}
		db.close();
	}
	
	/**
	 * Returns the user's last_time or an empty string; unlike the other methods, this one is
	 * synchronized on the shared instance.
	 */
	public synchronized String getMyFanLastTime(String user_name)
	{
		String last_time = "";
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from myfan" + 
				" where user_name=?", new String[] { String.valueOf(user_name) });
		if(cursor.moveToFirst() && cursor.getCount() > 0)
		{
			last_time = cursor.getString(1);
		}
		cursor.close();
		db.close();
		return last_time;
	}

}
