/*
 * Reads and writes the t_paringable table, which lists users who can be paired. T_Paring calls
 * is_exist to decide whether a pairing is "OK" or "ERROR". make_row_with_phonenumber turns a phone
 * number into an AddressListRow and marks whether a pairable user owns it. Insert, rename and
 * delete follow the t_pairing helpers but act on this table.
 */
package com.quatevan.invisiblesocial;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 *  Pairing 가능한 친구리스트(t_paringable) 클래스
 */

public class T_Paringable
{
    private static final String TAG = "T_Paring";
    private IVTAPP m_app = null;
    
    public T_Paringable(Context context)
    {
	m_app = (IVTAPP) context.getApplicationContext();
    }

    /**
     * True only when at least one record has this user id. A null cursor, no match or an exception
     * all give false.
     */
    public boolean is_exist(String userid)
    {
	String query = "";
	boolean ret = false;
	try
	{
	    query = "select f_userid from t_paringable where f_userid=?";

	    Cursor c = m_app.get_db().select(query, new String[] { String.valueOf(userid) });

	    if (c == null) { return ret; }
	    if (c.moveToFirst())
	    {
		ret = true;
            }
	    c.close();
        }
	catch (Exception e)
	{
		IVTAPP.LOGD(TAG, "is_exist_t_paringable(" + userid + ") error : " + e);
		ret = false;
        }
	return ret;
    }

    /**
     * Returns true unless the update throws, whether or not a record matched.
     */
    public boolean update_username(String userid, String username)
    {
	boolean ret = true;
	try
	{
	    ContentValues values = new ContentValues();

	    values.put("f_name", username);

	    String[] whereArgs =
	    { userid };

	    m_app.get_db().update("t_paringable", values, "f_userid = ?", whereArgs);
	}
	catch (Exception e)
	{
	    IVTAPP.LOGD(TAG, "update t_paringable (" + userid + ") error : " + e);
	    ret = false;
	}

	return ret;
    }
    
    /**
     * A null photo URL is stored as an empty string. Returns -1 on an exception, otherwise the
     * database insert's result.
     */
    public long insert(String f_userid, String f_phonenumber, String f_name, String f_idphoto_url)
    {
	long ret = -1;

	try
	{
	    ContentValues values = new ContentValues();
	    if (f_idphoto_url == null)
	    {
		f_idphoto_url = "";
            }

	    values.put("f_userid", f_userid);
	    values.put("f_phonenumber", f_phonenumber);
	    values.put("f_name", f_name);
	    values.put("f_idphoto_url", f_idphoto_url);
	    ret = m_app.get_db().insert("t_paringable" , null , values);
        }
	catch (Exception e)
	{
		IVTAPP.LOGD(TAG,"t_paringable insert fail : [" + f_userid + "]");
		ret = -1;
        }
	return ret;
    }

    public boolean delete_userid(String userid)
    {
	boolean ret = true;
	try
	{
	    m_app.get_db().delete("t_paringable", "f_userid=?", new String[] { String.valueOf(userid) });
	}
	catch (Exception e)
	{
	    IVTAPP.LOGD(TAG, "t_paringable delete fail : (" + userid + ") error : " + e);
	    ret = false;
	}
	return ret;
    }

    /**
     * Always returns a row. By default f_order_key is "02_" and the other fields keep
     * AddressListRow's defaults. When a record has this phone number, f_userid, f_display_name and
     * f_idphoto_url are copied from it, with nulls turned into "", and the key becomes "01_". As a
     * string, "01_" sorts before "02_". The selected phone column is never read.
     */
    public AddressListRow make_row_with_phonenumber(String phonenumber)
    {
	AddressListRow row = new AddressListRow();
	row.f_order_key = "02_";

	try
	{
	    String query = "select f_userid, f_phonenumber, f_name, f_idphoto_url from t_paringable where f_phonenumber=?";

	    Cursor c = m_app.get_db().select(query, new String[] { String.valueOf(phonenumber) });

	    if (c == null) { return row; }

	    if (c.moveToFirst())
	    {
		row.f_userid = c.getString(0);
		row.f_display_name = c.getString(2);
		row.f_order_key = "01_";
		row.f_idphoto_url = c.getString(3);

		if (row.f_display_name == null)
		{
		    row.f_display_name = "";
                }

		if (row.f_idphoto_url == null)
		{
		    row.f_idphoto_url = "";
                }

	    }
	    
	    if (c != null)
	    {
		c.close();
            }

        }
	catch (Exception e)
	{
		IVTAPP.LOGD(TAG, "make_row_from_paringalbe(" + phonenumber + ") error : " + e);
        }

	return row;
    }

}
