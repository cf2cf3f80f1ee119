/*
 * Defines the schema of the single reminder table and creates or upgrades it through
 * SQLiteOpenHelper. The column name constants, the positional INDEX_ constants and the dbStr
 * projection all follow one column order, so a cursor queried with dbStr can be read by those
 * indices. onCreate builds the table with text-valued booleans and defaults. onUpgrade either adds
 * one column in place or rebuilds the table.
 */
package com.peldatia.android.ddayreminder.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class TaskDBOpenHelper extends SQLiteOpenHelper {

	private static final String TAG = "TaskDBOpenHelper";
	/**************************
	 * 컬럼 이름
	 */
	public static final String DB_INDEX = "_id";
	/**
	 * Each column name is used both in the create statement and in dbStr, so renaming one changes
	 * the stored schema, and databases that already exist then need an upgrade step.
	 */
	public static final String DB_TASKTYPE = "task_type";
	public static final String DB_TITLE = "title";
	public static final String DB_MEMO = "memo";
	public static final String DB_START_TIME = "start";
	public static final String DB_END_TIME = "end";
	public static final String DB_ALLDAY = "allday";
	
	public static final String DB_REMIND_TIME = "remind";
	public static final String DB_AHEAD_LIST = "ahead";
	public static final String DB_REPEAT_TYPE = "repeat_type";
	public static final String DB_REPEAT_VALUE = "repeat_val";
	public static final String DB_LUNAR_TYPE = "lunar";
	
	public static final String DB_LEAP = "leap";
	public static final String DB_TODAY_CHECK = "check_already";
	public static final String DB_EXTRA = "extra";
	public static final String DB_POSTPONE_COUNT = "postpone_count";
	public static final String DB_NOTI_FIX = "noti_fix";
	
	/**
	 * Each index is the position of its column in dbStr, starting with _id at 0, and is valid only
	 * for cursors built with that projection. Inserting a column into dbStr shifts every later
	 * index.
	 */
	public static final int INDEX_DB_INDEX = 0;
	public static final int INDEX_DB_TASKTYPE = 1;
	public static final int INDEX_DB_TITLE = 2;
	public static final int INDEX_DB_MEMO = 3;
	public static final int INDEX_DB_START_TIME = 4;
	public static final int INDEX_DB_END_TIME = 5;
	public static final int INDEX_DB_ALLDAY = 6;
	public static final int INDEX_DB_REMIND_TIME = 7;
	public static final int INDEX_DB_AHEAD_LIST = 8;
	
	public static final int INDEX_DB_REPEAT_TYPE = 9;
	public static final int INDEX_DB_REPEAT_VALUE = 10;
	public static final int INDEX_DB_LUNAR = 11;
	public static final int INDEX_DB_LEAP = 12;
	public static final int INDEX_DB_TODAY_CHECK = 13;
	public static final int INDEX_DB_EXTRA = 14;
	public static final int INDEX_DB_POSTPONE_COUNT = 15;
	public static final int INDEX_DB_NOTI_FIX = 16;
	
	/**
	 * _id를 제외한 모든 column의 갯수를 체크하기 위함.
	 */
	public static final int NUMBER_COLUMN_EXCEPT_INDEX = 13;
	/**********************
	 * 생성될 디비의 테이블 이름
	 ******************/
	public static final String DB_TABLE_NAME = "dodol_reminder";

	/**********************
	 * 프로젝션 용
	 **********************/
	public static final String[] dbStr = { DB_INDEX, DB_TASKTYPE, DB_TITLE, DB_MEMO, DB_START_TIME,
			DB_END_TIME, DB_ALLDAY, DB_REMIND_TIME, DB_AHEAD_LIST, DB_REPEAT_TYPE, DB_REPEAT_VALUE, DB_LUNAR_TYPE, DB_LEAP, DB_TODAY_CHECK, DB_EXTRA,
			DB_POSTPONE_COUNT, DB_NOTI_FIX };

	/**
	 * The arguments pass straight to SQLiteOpenHelper, which calls onCreate for a new database
	 * file and onUpgrade when the stored version is lower than version.
	 */
	public TaskDBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i(TAG, "onCreate DB");
		 // Boolean-like columns are stored as the text 'true' or 'false'. lunar defaults to
		 // 'true', while leap, check_already and noti_fix default to 'false', and postpone_count
		 // starts at 0.
		 String dtb = "create table " + DB_TABLE_NAME + " ("
	        				+ DB_INDEX +  " INTEGER PRIMARY KEY AUTOINCREMENT, "  
	        				+ DB_TASKTYPE + " TEXT NOT NULL, " 
							+ DB_TITLE + " TEXT NOT NULL, "  
							+ DB_MEMO + " TEXT DEFAULT NULL, "   
							+ DB_START_TIME + " TEXT, " 
							+ DB_END_TIME + " TEXT, " 
							+ DB_ALLDAY + " TEXT, "  
							+ DB_REMIND_TIME + " TEXT, " 
							+ DB_AHEAD_LIST + " TEXT, " 
							+ DB_REPEAT_TYPE + " INTEGER , " 
							+ DB_REPEAT_VALUE + " INTEGER , " 
							+ DB_LUNAR_TYPE + " TEXT DEFAULT 'true', " 	
							+ DB_LEAP + " TEXT DEFAULT 'false' , "
							+ DB_TODAY_CHECK + " TEXT DEFAULT 'false', "
							+ DB_EXTRA + " TEXT,"
							+ DB_POSTPONE_COUNT + " INTEGER DEFAULT '0',"
							+ DB_NOTI_FIX + " TEXT DEFAULT 'false')"; 					
				
					
		db.execSQL(dtb); 
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// DB 테이블 업데이트
		Log.i(TAG, "onUpgrade");
		
		// Only the step from version 1 to 2 keeps existing rows: it adds the noti_fix column with
		// a default, so old rows get a value.
		if(oldVersion == 1 && newVersion == 2){
			final String sql = "alter table " + DB_TABLE_NAME +  " add column " + DB_NOTI_FIX + " INTEGER DEFAULT 'false'"; 			
			db.execSQL(sql);
		}else{
			// Any other version change drops the table and recreates it empty, so every stored
			// reminder is lost.
			String dtb = "drop table if exists " + DB_TABLE_NAME;
			
			db.execSQL(dtb); 
			
			onCreate(db);
		}

	}


}
