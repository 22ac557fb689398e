/*
 * Wraps one SQLite database for the app. The constructor builds a DBHelper, and open() or
 * is_opened() stores the resulting handle in m_db, which every select, insert, update, delete and
 * count helper then shares. DBHelper creates the five tables from the schema strings when the
 * database is first made, and drops and recreates them when the version is raised. Each data
 * helper catches and logs its own exceptions and reports failure as null, -1 or 0, so callers must
 * check return values. Only count() opens the database by itself; the other helpers need open() to
 * have run first.
 */
package com.quatevan.invisiblesocial;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class IVTDB 
{
	public String TAG = "DB";

	public IVTAPP APP = null;
	
	public SQLiteDatabase m_db = null;
	/**
	 * Owns creation and versioning; m_db stays null until open() runs.
	 */
	public DBHelper m_helper = null;
	
	private static final String m_create_t_pairing = 
		"create table t_pairing (f_userid text not null primary key, f_phonenumber text not null, f_name text not null, f_idphoto_url text not null)";
	
	private static final String m_create_t_paringable = 
		"create table t_paringable (f_userid text not null primary key, f_phonenumber text not null, f_name text not null, f_idphoto_url text not null)";

	private static final String m_create_t_chatlist = 
		"create table t_chatlist (f_userid text not null primary key, f_phonenumber text not null, f_name text not null, f_count numeric default 0, f_idphoto_url text not null, f_status text not null,f_last_message_time datetime,f_last_message_mode text)";
	
	private static final String m_create_t_message = 
		"create table t_message (f_mid numeric primary key not null , f_to text not null, f_from text not null, f_type text not null, f_data text not null, f_time numeric default 0, f_regdate datetime, f_status text not null, f_readtime datetime)";
	
	private static final String m_create_t_block = 
		"create table t_block (f_userid text not null primary key, f_name text not null, f_idphoto_url text not null, f_regdate datetime)";
	
	public IVTDB(Context context)
	{
		APP = (IVTAPP) context.getApplicationContext();
		
		// Raising this schema version makes SQLiteOpenHelper call onUpgrade, which wipes every
		// stored row.
		m_helper = new DBHelper(context, "invisible_db", null, 22);
	}

	/**
	 * Returns false only when there is no helper; otherwise it sets m_db and returns true. An
	 * exception from the read-only fallback propagates to the caller.
	 */
	public boolean open() throws SQLiteException
	{
		if(m_helper == null) return false;

		// When a writable handle cannot be obtained, m_db may be read-only, and later writes then
		// come back as -1.
		try { m_db = m_helper.getWritableDatabase(); }
		catch(SQLiteException _e) { m_db = m_helper.getReadableDatabase(); }

		return true;
	}
	
	public void close()
	{		
		try
		{
			// is_opened() reopens a closed handle before this check; any error while closing is
			// swallowed.
			if(is_opened()) m_db.close();
		}  
		catch(SQLiteException _e) {}
		catch(NullPointerException _e) {}
		catch(Exception _e) {}
	}
	
	/**
	 * True when m_db is already open; otherwise it returns open()'s result, or false after logging
	 * if opening throws.
	 */
	public boolean is_opened()
	{
		try
		{
			if(m_db != null && m_db.isOpen()) return true;
			
			return open();
		}
		
		catch(SQLiteException _e) { IVTAPP.LOGD(TAG, "db 오픈 실패[1] - "+_e); }
		catch(NullPointerException _e) { IVTAPP.LOGD(TAG, "db 오픈 실패[2] - "+_e); }
		catch(Exception _e) { IVTAPP.LOGD(TAG, "db 오픈 실패[3] - "+_e); }

		return false;
	}
	
	/**
	 * Returns null if the database was never opened or the query throws. The caller owns any
	 * returned cursor and must close it.
	 */
	public Cursor select(String _table, String[] _columns, String _where, String[] _where_args, String _group_by, String _having, String _order_by, String _limit)
	{
		Cursor _cursor = null;
		
		try
		{
			if(m_db == null) return null;

			// A null or empty limit selects the query overload that has no LIMIT clause.
			if(_limit != null && !_limit.equals(""))
			{
				_cursor = m_db.query(_table, _columns, _where, _where_args, _group_by, _having, _order_by, _limit);
			}

			else
			{
				_cursor = m_db.query(_table, _columns, _where, _where_args, _group_by, _having, _order_by);
			}
		}

		catch(Exception _e) { IVTAPP.LOGD(TAG, "DB ERROR[select] : "+_e); }

		return _cursor;
	}
	
	
	/**
	 * Binds _where_args to the ? placeholders in _sql, with the same null-on-failure rule as the
	 * other select.
	 */
	public Cursor select(String _sql, String[] _where_args)
	{
		Cursor _cursor = null;
		
		try
		{
			if(m_db == null) return null;
			
			_cursor = m_db.rawQuery(_sql, _where_args);
			
		}
		
		catch(Exception _e) { IVTAPP.LOGD(TAG, "DB ERROR[select] : "+_e); }
		
		return _cursor;
	}
	
	
	
	/**
	 * Returns the new row id, or -1 when the database is not open, the insert fails, or an
	 * exception is logged.
	 */
	public long insert(String _table, String _null_column_hack, ContentValues _values)
	{
		long _ret = -1;

		try
		{
			if(m_db == null) return -1;

			_ret = m_db.insert(_table, _null_column_hack, _values);
		}

		catch(Exception _e) { IVTAPP.LOGD(TAG, "DB ERROR[insert] : "+_e); }

		return _ret;
	}

	/**
	 * Returns the number of rows changed, or -1 with no open database or on an exception; 0 means
	 * the where clause matched nothing.
	 */
	public int update(String _table, ContentValues _values, String _where, String[] _where_args)
	{
		int _ret = -1;

		try
		{
			if(m_db == null) return -1;

			_ret = m_db.update(_table, _values, _where, _where_args);
		}

		catch(Exception _e) { IVTAPP.LOGD(TAG, "DB ERROR[update] : "+_e); }

		return _ret;
	}

	public int delete(String _table, String _where, String[] _where_args)
	{
		int _ret = -1;

		try
		{
			if(m_db == null) return -1;

			_ret = m_db.delete(_table, _where, _where_args);
		}

		catch(Exception _e) { IVTAPP.LOGD(TAG, "DB ERROR[delete] : "+_e); }

		return _ret;
	}
	
	/**
	 * The where clause takes no bound arguments. Returns 0 when opening fails; for example,
	 * count("t_block", null) gives the total number of rows in t_block.
	 */
	public int count(String _table, String _where)
	{
		Cursor _cursor = null;
		int _ret = 0;

		try
		{
			if(!is_opened()) return 0;
		}

		catch(Exception _e) { IVTAPP.LOGD(TAG, "DB ERROR[count] : "+_e); return 0; }

		try
		{
			_cursor = m_db.query(_table, new String[] { "count(*)" }, _where, null, null, null, null);
			_cursor.moveToFirst();

			// count(*) always yields one row, so this only guards against an empty cursor.
			if(!_cursor.isAfterLast()) _ret = _cursor.getInt(0);

			_cursor.close();
		}

		// query failures are ignored and count as 0
		catch(Exception _e) {}

		return _ret;
	}
	
	/**
	 * An inner class, so it can read the enclosing IVTDB's schema strings and TAG.
	 */
	public class DBHelper extends SQLiteOpenHelper
	{		
		public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
		{
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// Each table gets its own try, so a failing statement is only logged and the remaining
			// tables are still created.
			try { db.execSQL(m_create_t_pairing); }
			catch (Exception _e) { IVTAPP.LOGD(TAG, "t_pairing 테이블 생성을 실패하였습니다. - "+_e); }
			
			try { db.execSQL(m_create_t_paringable); }
			catch (Exception _e) { IVTAPP.LOGD(TAG, "t_paringable 테이블 생성을 실패하였습니다. - "+_e); }
		
			try { db.execSQL(m_create_t_chatlist); }
			catch (Exception _e) { IVTAPP.LOGD(TAG, "t_chatlist 테이블 생성을 실패하였습니다. - "+_e); }
			
			try { db.execSQL(m_create_t_message); }
			catch (Exception _e) { IVTAPP.LOGD(TAG, "t_message 테이블 생성을 실패하였습니다. - "+_e); }
			
			try { db.execSQL(m_create_t_block); }
			catch (Exception _e) { IVTAPP.LOGD(TAG, "t_block 테이블 생성을 실패하였습니다. - "+_e); }
		
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			IVTAPP.LOGD(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which wil destroy all old data");

			// Every table is dropped whatever oldVersion is, so each upgrade loses all local rows
			// before onCreate rebuilds empty tables.
			db.execSQL("DROP TABLE IF EXISTS t_pairing");
			db.execSQL("DROP TABLE IF EXISTS t_paringable");
			db.execSQL("DROP TABLE IF EXISTS t_chatlist");
			db.execSQL("DROP TABLE IF EXISTS t_message");
			db.execSQL("DROP TABLE IF EXISTS t_block");

			onCreate(db);
		}
	}
}
