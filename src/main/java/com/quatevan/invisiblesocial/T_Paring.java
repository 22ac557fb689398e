/*
 * Reads and writes the t_pairing table of paired users through the application's shared database,
 * turning each record into a PairingListRow. Records are read by column position (0 user id, 1
 * phone number, 2 name, 3 photo URL), so the table's column order must stay as it is. Every read
 * also asks T_Paringable whether the user id is still in t_paringable and stores "OK" or "ERROR"
 * in f_status. select_all(search) refills the list held in m_list, which get_list hands out
 * directly.
 */
package com.quatevan.invisiblesocial;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

public class T_Paring
{
    private static final String TAG = "T_Paring";
    
    private IVTAPP m_app = null;
    /**
     * Filled by select_all(String). Callers of get_list hold this same instance, so its contents
     * change whenever that method runs again.
     */
    private ArrayList<PairingListRow> m_list = new ArrayList<PairingListRow>();
    
    public T_Paring(Context context)
    {
    	m_app = (IVTAPP) context.getApplicationContext();
    	m_list.clear();
    }
    
    public ArrayList<PairingListRow> get_list()
    {
       return m_list;
    }

    
    public int select_all(String search)
    {
	return select_all(search, m_list);
    }
    
    /**
     * Clears the given list, then appends one row per record whose name passes SearchUtil.search;
     * a null or empty search keeps every record. With three records where only the second name
     * matches, the list ends with one row and 1 is returned. If an exception is thrown mid-scan,
     * the rows added so far stay in the list and their count is returned.
     */
    public int select_all(String search,ArrayList<PairingListRow> list)
    {
	try
	{
	    list.clear();
        
	    String query = "select * from t_pairing";
	    Cursor c = m_app.get_db().select(query , null);
	    PairingListRow row = null;
	    
	    if (c != null)
	    {
		if (c.moveToFirst())
		{
		    do
		    {
			if (search == null || search.equals("") || SearchUtil.search(c.getString(2),search))
			{
			    row = new PairingListRow();
			    
			    row.f_userid = c.getString(0);
			    row.f_phonenumber = c.getString(1);
			    row.f_name = c.getString(2);
			    row.f_idphoto_url = c.getString(3);
			    
			    // Each matching record costs one extra t_paringable lookup: present gives "OK",
			    // absent gives "ERROR".
			    if (m_app.get_t_paringable().is_exist(row.f_userid) == false)
			    {
				row.f_status = "ERROR";
				Log.i(TAG,"Pairing" + row.f_userid + ",f_status= " + row.f_status);
			    }
			    else
			    {
				row.f_status = "OK";
				Log.i(TAG,"Pairing" + row.f_userid + ",f_status= " + row.f_status);   
			    }
			    Log.i(TAG, row.f_status);
			    list.add(row);
			    Log.v("Paingin", "DB=" + row.f_userid);
			}
		    } while (c.moveToNext());
		}
		c.close();
	    }
	}
	catch (Exception e)
	{
	    IVTAPP.LOGD(TAG, "페어링 리스트 가져오기 실패" + e);
	}
	return list.size();
	}

    /**
     * Renames the pairing with this user id. Returns true whenever no exception is thrown, even if
     * no record matched, and false only on an exception.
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

	    m_app.get_db().update("t_pairing", values, "f_userid = ?", whereArgs);
	}
	catch (Exception e)
	{
	    IVTAPP.LOGD(TAG, "update t_pairing (" + userid + ") error : " + e);
	    ret = false;
	}

	return ret;
    }
    /**
     * Returns the first record with this phone number, with f_status set the same way as in
     * select_all, or null when nothing matches or the query fails.
     */
    public PairingListRow select_phone(String f_phonenumber)
    {
	String query = "";
	try
	{
	    query = "select * from t_pairing where f_phonenumber=?";
	    Cursor c = m_app.get_db().select(query, new String[] { String.valueOf(f_phonenumber) });
	    PairingListRow row = null;
	    if(c != null && c.moveToFirst())
	    {
	        row = new PairingListRow();
	        row.f_userid = c.getString(0);
	        row.f_phonenumber = c.getString(1);
	        row.f_name = c.getString(2);
	        row.f_idphoto_url = c.getString(3);
            
	        if (m_app.get_t_paringable().is_exist(row.f_userid) == false)
            {
                row.f_status = "ERROR";
            }
            else
            {
                row.f_status = "OK";  
            }

	        c.close();        
	        return row;
            }
	    else if (c != null) c.close();
        }
	catch (Exception e)
	{
		IVTAPP.LOGD(TAG, "select_phone(" + f_phonenumber + ") error : " + e);
	}
	return null;
    }
    
    /**
     * Works like select_phone but matches on f_userid; returns null when there is no record or the
     * query fails.
     */
    public PairingListRow select_userid(String f_userid)
    {
	String query = "";
	try
	{
	    query = "select * from t_pairing where f_userid=?";
	    Cursor c = m_app.get_db().select(query, new String[] { String.valueOf(f_userid) });
	    PairingListRow row = null;
	    if(c != null && c.moveToFirst())
	    {
	        row = new PairingListRow();
	        row.f_userid = c.getString(0);
	        row.f_phonenumber = c.getString(1);
	        row.f_name = c.getString(2);
	        row.f_idphoto_url = c.getString(3);
            
	        if (m_app.get_t_paringable().is_exist(row.f_userid) == false)
            {
                row.f_status = "ERROR";
            }
            else
            {
                row.f_status = "OK";  
            }

	        c.close();        
	        return row;
            }
	    else if (c != null) c.close();
        }
	catch (Exception e)
	{
		IVTAPP.LOGD(TAG, "select_userid(" + f_userid + ") error : " + e);
	}
	return null;
    }
    
    /**
     * Maps an address-book row onto the table: f_phonenumber_find becomes the stored phone number
     * and f_display_name the stored name.
     */
    public long insert(AddressListRow row)
    {
	return insert(row.f_userid, row.f_phonenumber_find, row.f_display_name,row.f_idphoto_url);
    }
    
    public long insert(String f_userid, String f_phonenumber, String f_name, String f_idphoto_url)
    {
	// Stays -1 when an exception is thrown; otherwise the database insert's result is returned
	// unchanged.
	long ret = -1;
	try
	{
	   ContentValues values = new ContentValues();

	   // A missing photo URL is stored as an empty string rather than null.
	   if (f_idphoto_url == null)
	   {
	       f_idphoto_url = "";
	   }

	   values.put("f_userid", f_userid);
	   values.put("f_phonenumber", f_phonenumber);
	   values.put("f_name", f_name);
	   values.put("f_idphoto_url", f_idphoto_url);
	   ret = m_app.get_db().insert("t_pairing" , null , values);
        }
	catch (Exception e)
	{
		IVTAPP.LOGD(TAG,"t_pairing insert fail : [" + f_userid + "]");
		ret = -1;
        }
	return ret;
    }

    /**
     * Returns true unless the delete throws, so deleting an absent user id still reports true.
     */
    public boolean delete_userid(String userid)
    {
	boolean ret = true;
	try
	{
	    m_app.get_db().delete("t_pairing", "f_userid=?", new String[] { String.valueOf(userid) });
        }
	catch (Exception e)
	{
		IVTAPP.LOGD(TAG, "t_pairing(" + userid+ ") error : " + e);
		ret = false;
        }
	return ret;
    }
}
