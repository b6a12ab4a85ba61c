/*
 * Manages a local SQLite database of five tables, each chosen by a DataType through getTableName.
 * onCreate builds three base tables, then adds later schema steps by falling through a switch on
 * the version constant; onUpgrade just reruns onCreate. Each write opens the writable database,
 * works inside a transaction, and swallows failures. All writes except update by id close the
 * database when done. Each read returns an open Cursor, which the caller must close.
 */
package com.misarex.baicelearning.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.misarex.baicelearning.database.Store.CourseProgramCacheColumns;
import com.misarex.baicelearning.database.Store.CourseScheduleCacheColumns;
import com.misarex.baicelearning.database.Store.ExamInterruptColumns;
import com.misarex.baicelearning.database.Store.NewsReadColumns;
import com.misarex.baicelearning.database.Store.UserColumns;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "sgmnew.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade, and it also selects where the switch in
	 * onCreate starts.
	 */
	private static final int DATABASE_VERSION = 4;
	private final String USER_TABLE = "user";
	private final String COURSE_PROGRAM_CACHE_TABLE = "course_program_cache";
	private final String COURSE_SCHEDULE_CACHE_TABLE = "course_schedule_cache";
	private final String NEWS_READ_TABLE = "news_read";
	private final String EXAM_INTERRUPT_TABLE="exam_interrupt";
	
	/**
	 * The remember-password and auto-login flags default to 0 when an insert omits them.
	 */
	private final String CREATE_USER_TABLE = "CREATE TABLE IF NOT EXISTS " + USER_TABLE + "(" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + ", "
			+ UserColumns.ACCOUNT + " TEXT" +" ,"  + UserColumns.PASSWORD + " TEXT" +" ," +  UserColumns.WEI_XIN + " TEXT"
			+" ," + UserColumns.PERSON_ID + " TEXT"+" ," + UserColumns.AVATAR + " TEXT"
			+ " ," + UserColumns.IS_REMEMBER_PASSWORD + " INTEGER default 0 " + " ," + UserColumns.IS_AUTO_LOGIN + " INTEGER default 0"
			+" ,"+ UserColumns.NAME + " TEXT"+" ,"+ UserColumns.MAJOR_DEPARTMENT_DISPLAY + " TEXT"
			+" ,"+ UserColumns.ORGANIZATION_DISPLAY + " TEXT"+" ,"+ UserColumns.IS_DEALER + " INTEGER"
			+" ," + UserColumns.USER_ROLE + " INTEGER"+" ," + UserColumns.CREATE_TIME + " TEXT" + " )";
	
	/**
	 * PROGRAM_ID is UNIQUE, so inserting a program already cached fails and insert returns -1.
	 */
	private final String CREATE_COURSE_PROGRAM_CACHE_TABLE = "CREATE TABLE IF NOT EXISTS " + COURSE_PROGRAM_CACHE_TABLE + "(" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + ", "
			+ CourseProgramCacheColumns.PROGRAM_ID + " TEXT UNIQUE" +" ,"  + CourseProgramCacheColumns.NAME + " TEXT" +" ," +  CourseProgramCacheColumns.IMAGE_1 + " TEXT"
			+" ," + CourseProgramCacheColumns.IMAGE_2 + " TEXT"+" ," + CourseProgramCacheColumns.INFO + " TEXT"
			+ " ," + CourseProgramCacheColumns.TOTAL_SIZE + " TEXT" + " ,"+ CourseProgramCacheColumns.CREATE_TIME + " TEXT" + " )";
	
	/**
	 * The download_sate column is not listed here; onCreate adds it with ALTER TABLE. SCHEDULE_ID
	 * is UNIQUE, one row per schedule.
	 */
	private final String CREATE_COURSE_SCHEDULE_CACHE_TABLE = "CREATE TABLE IF NOT EXISTS " + COURSE_SCHEDULE_CACHE_TABLE + "(" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + ", "
			+ CourseScheduleCacheColumns.PROGRAM_ID + " TEXT"+" ,"  + CourseScheduleCacheColumns.NAME + " TEXT"
			+" ," +  CourseScheduleCacheColumns.SCHEDULE_ID + " TEXT UNIQUE"
			+ " ," + CourseScheduleCacheColumns.URL + " TEXT" +" ,"  + CourseScheduleCacheColumns.FILE_SIZE + " TEXT"
			+" ," + CourseScheduleCacheColumns.DOWNLOADED_SIZE + " TEXT"+" ," + CourseScheduleCacheColumns.STATE + " INTEGER default 0"
			+" ,"+ CourseScheduleCacheColumns.CREATE_TIME + " TEXT" + " )";
	
	private final String CREATE_NEWS_READ_TABLE = "CREATE TABLE IF NOT EXISTS " + NEWS_READ_TABLE + "(" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + ", "
			+ NewsReadColumns.NEWS_ID + " TEXT UNIQUE"+" ,"  + NewsReadColumns.CREATE_TIME + " TEXT" + " )";
	
	private final String CREATE_EXAM_INTERRUPT_TABLE = "CREATE TABLE IF NOT EXISTS " + EXAM_INTERRUPT_TABLE + "(" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + ", "
			+ ExamInterruptColumns.PAPER_ID + " TEXT"+" ,"  + ExamInterruptColumns.EXAM_ID + " TEXT"+" ,"  + ExamInterruptColumns.CREATE_TIME + " TEXT" + " )";
	
	public DatabaseHelper(Context mContext) {
		super(mContext, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_USER_TABLE);
		db.execSQL(CREATE_COURSE_PROGRAM_CACHE_TABLE);
		db.execSQL(CREATE_COURSE_SCHEDULE_CACHE_TABLE);
		// Falls through so that every later schema step is applied
		switch (DATABASE_VERSION) {
			case 4: {
				// With version 4 the switch enters here and runs cases 3 and 2 as well: this
				// column, then exam_interrupt, then news_read. A version of 2 would run only the
				// news_read step.
				db.execSQL("ALTER TABLE " + COURSE_SCHEDULE_CACHE_TABLE + " ADD download_sate INTEGER default 0 ;");
			}
			case 3: {
				db.execSQL(CREATE_EXAM_INTERRUPT_TABLE);
			}
			case 2:{
				db.execSQL(CREATE_NEWS_READ_TABLE);
			}
			default: {
				break;
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// CREATE TABLE IF NOT EXISTS leaves existing tables and their rows in place, so only
		// missing tables get created.
		onCreate(db);
	}

	private void autoSetBookstoreDatabase(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + USER_TABLE);
	}

	/**
	 * Deletes the row with the given _id. Any exception ends the transaction uncommitted, and
	 * finally closes the database on both paths.
	 */
	public void delete(DataType dataType, int id) {
		String tableName = null;
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.beginTransaction();
			tableName = getTableName(dataType);
			db.delete(tableName, " _id = ? ", new String[] { Integer.toString(id), });
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (Exception e) {
			db.endTransaction();
			return;
		} finally {
			db.close();
		}
	}

	/**
	 * whereClause and whereArgs go straight to SQLiteDatabase.delete, where a null clause removes
	 * every row of the table.
	 */
	public void delete(DataType dataType, String whereClause, String[] whereArgs) {
		String tableName = null;
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.beginTransaction();
			tableName = getTableName(dataType);
			db.delete(tableName, whereClause, whereArgs);
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (Exception e) {
			db.endTransaction();
			return;
		} finally {
			db.close();
		}
	}

	/**
	 * Errors are swallowed and nothing is returned, so a caller cannot tell whether the row
	 * changed. This method leaves the database open.
	 */
	public void update(DataType dataType, int id, ContentValues values) {
		SQLiteDatabase db = getWritableDatabase();
		String tableName = null;
		try {
			try {
				db.beginTransaction();
				tableName = getTableName(dataType);
				db.update(tableName, values, "_id = ? ", new String[] { Integer.toString(id), });
				db.setTransactionSuccessful();
				db.endTransaction();
			} catch (Exception e) {
				db.endTransaction();
			}
		} catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * Returns the count of updated rows, or -1 if an exception occurred. That lets 0 (nothing
	 * matched) be told apart from a failure.
	 */
	public int update(DataType dataType, ContentValues values, String where, String[] selectionArgs) {
		SQLiteDatabase db = getWritableDatabase();
		int rowsAffected = -1;
		String tableName = null;
		try {
			db.beginTransaction();
			tableName = getTableName(dataType);
			rowsAffected = db.update(tableName, values, where, selectionArgs);
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (Exception e) {
			db.endTransaction();
			return rowsAffected;
		} finally {
			db.close();
		}
		return rowsAffected;
	}

	/**
	 * Returns the new row id. It returns -1 both when db.insert reports a failure, such as a
	 * UNIQUE conflict, and when an exception is caught.
	 */
	public long insert(DataType dataType, ContentValues values) {
		long rowId = -1;
		String tableName = null;
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.beginTransaction();
			tableName = getTableName(dataType);
			rowId = db.insert(tableName, null, values);
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (Exception e) {
			db.endTransaction();
			return rowId;
		} finally {
			db.close();
		}
		return rowId;
	}

	/**
	 * Selects every column, since the projection is null.
	 */
	public Cursor query(DataType dataType, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
		SQLiteDatabase db = getReadableDatabase();
		return db.query(getTableName(dataType), null, selection, selectionArgs, groupBy, having, orderBy);
	}

	public Cursor query(DataType dataType, String whereClause) {
		SQLiteDatabase db = getReadableDatabase();
		// The clause is pasted into the SQL text, so it must be non-empty. For example, "news_id =
		// '5'" on NEWS_READ yields "select * from news_read where news_id = '5'".
		whereClause = " where " + whereClause;
		String sql = "select * from " + getTableName(dataType) + whereClause;
		return db.rawQuery(sql, null);
	}

	/**
	 * Returns every row with no ORDER BY, so row order is up to SQLite.
	 */
	public Cursor queryAll(DataType dataType) {
		SQLiteDatabase db = getReadableDatabase();
		String sql = "select * from " + getTableName(dataType);
		return db.rawQuery(sql, null);
	}

	public Cursor query(DataType dataType, String[] projection, String selection, String[] selectionArgs, String orderBy) {
		SQLiteDatabase db = getReadableDatabase();
		return db.query(getTableName(dataType), projection, selection, selectionArgs, null, null, orderBy);
	}

	/**
	 * HAVING is always null here. limit is an SQL LIMIT string such as "10".
	 */
	public Cursor query(DataType dataType, String[] projection, String selection, String[] selectionArgs, String groupBy, String orderBy, String limit) {
		SQLiteDatabase db = getReadableDatabase();
		return db.query(getTableName(dataType), projection, selection, selectionArgs, groupBy, null, orderBy, limit);
	}

	/**
	 * All five DataType values are mapped. A null dataType throws NullPointerException at the
	 * switch.
	 */
	private String getTableName(DataType dataType) {
		String retval = null;
		switch (dataType) {
		case USER:
			retval = USER_TABLE;
			break;
		case COURSE_PROGRAM_CACHE:
			retval = COURSE_PROGRAM_CACHE_TABLE;
			break;
		case COURSE_SCHEDULE_CACHE:
			retval = COURSE_SCHEDULE_CACHE_TABLE;
			break;
		case NEWS_READ:
			retval = NEWS_READ_TABLE;
			break;
		case EXAM_INTERRUPT:
			retval = EXAM_INTERRUPT_TABLE;
			break;
		default:
			break;
		}
		return retval;
	}
	
}
