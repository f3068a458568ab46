/*
 * Defines the SQLite schema for the local store: three tables keyed by shop id or user name, each
 * holding a timestamp string. The tables are created on first open and rebuilt from scratch on any
 * version increase.
 */
package com.bratetra.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Raising this value makes an existing database run onUpgrade, which discards all stored rows.
	 */
	private static final int VERSION = 2;
	private static final String DATABASE_NAME = "draratix";
	private static final String TABLE_NAME = "love";
	private static final String TABLE_FAN = "fan";
	private static final String TABLE_MYFAN = "myfan";

	public MyDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, VERSION); 
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// love has no key, so repeated inserts for one shop pile up as separate rows.
		String sql = "create table if not exists " + TABLE_NAME + "(shop_id long, love_time varchar(50))";
		db.execSQL(sql);
		
		sql = "create table if not exists " + TABLE_FAN + "(shop_id long primary key,last_time varchar(50))";
		db.execSQL(sql);
		
		sql = "create table if not exists " + TABLE_MYFAN + "(user_name varchar(30) primary key,last_time varchar(50))";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("drop table if exists " + TABLE_NAME);
		db.execSQL("drop table if exists " + TABLE_FAN);
		db.execSQL("drop table if exists " + TABLE_MYFAN);
		
		onCreate(db);
	}
}
