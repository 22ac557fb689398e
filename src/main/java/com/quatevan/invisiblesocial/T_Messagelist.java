/*
 * Gives access to the t_message table, where each row holds an id, receiver, sender, type, data,
 * time, registration date, status and read time. select_all loads one user's conversation in both
 * directions, ordered by f_regdate. select_not_read builds a comma-separated list of unread ids,
 * and delete_mid accepts that same comma-separated form. The other methods check, expire or delete
 * single messages, or delete every message of a user. Each method catches and logs its own errors.
 */
package com.quatevan.invisiblesocial;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

public class T_Messagelist {
    private static final String TAG = "T_Messagelist";
    private IVTAPP m_app = null;
    private ArrayList<MessageListRow> m_list = new ArrayList<MessageListRow>();

    public T_Messagelist(Context context) {
        m_app = (IVTAPP) context.getApplicationContext();
        m_list.clear();
    }

    public ArrayList<MessageListRow> get_list() {
        return m_list;
    }

    /**
     * Both select_all overloads are synchronized on this instance, so two refills cannot
     * interleave on the same object; the other methods take no lock.
     */
    public synchronized int select_all(String strUserId) {
        return select_all(m_list, strUserId);
    }
    /**
     * Clears the list, then maps columns 0 to 8 of select * by position into each row. The return
     * value is the list size, so a mid-read error leaves a partial count.
     */
    public synchronized int select_all(ArrayList<MessageListRow> list, String strUserId) {
        try {
            list.clear();
            // Selects every message where the user is either receiver or sender, so one call
            // yields the whole two-way conversation, ordered by the stored f_regdate value.
            String sql = "select * from t_message where (f_to=? or f_from=?) order by f_regdate";
            Cursor c = m_app.get_db().select(sql, new String[] { strUserId, strUserId });
            if (c != null){
                if(c.moveToFirst()) {
                    do{
                        MessageListRow item = new MessageListRow();
                        item.f_mid = c.getString(0);
                        item.f_to = c.getString(1);
                        item.f_from = c.getString(2);
                        item.f_type = c.getString(3);
                        item.f_data = c.getString(4);
                        item.f_time = c.getString(5);
                        item.f_regdate = c.getString(6);
                        item.f_status = c.getString(7);
                        item.f_readtime = c.getString(8);
                        list.add(item);
                    } while(c.moveToNext());
                }
                c.close();
            }
        }
        catch(Exception e)
        {
            IVTAPP.LOGD(TAG, "채팅 리스트 가져오기 실패" + e);
        }
        return list.size();
    }

    /**
     * Joins, with commas and no spaces, the ids of this user's messages whose f_readtime is null
     * or empty, in query order. For example, rows m1 (no read time), m2 (read) and m3 ("") give
     * "m1,m3". Returns "" when nothing is unread or the query fails.
     */
    public String select_not_read(String strUserId) {
        try {
            String sql = "select f_mid, f_readtime from t_message where (f_to=? or f_from=?)";
            Cursor c = m_app.get_db().select(sql, new String[] { strUserId, strUserId });
            String strRet = "";
            if (c != null){
                if(c.moveToFirst()) {
                    do{
                        String strReadTime;
                        strReadTime = c.getString(1);
                        if( strReadTime==null || strReadTime.equals("") ) {
                            if( strRet.equals("") ) {
                                strRet = c.getString(0);
                            } else {
                                strRet += "," + c.getString(0);
                            }
                        }
                    } while(c.moveToNext());
                }
                c.close();
            }
            return strRet;
        }
        catch(Exception e)
        {
            IVTAPP.LOGD(TAG, "채팅 리스트 가져오기 실패" + e);
        }
        return "";
    }

    /**
     * Returns "" when no message has that id or when an error occurs. When the row exists, its
     * stored value is returned as is, which may be null.
     */
    public String select_readtime(String f_mid) {
        String ret = "";
        try {
            String sql = "select f_readtime from t_message where f_mid=?";
            Cursor c = m_app.get_db().select(sql, new String[] { f_mid });
            if( c!=null ) {
                if( c.moveToFirst() ) {
                    ret = c.getString(0);
                }
                c.close();
            }
        }
        catch(Exception e)
        {
            IVTAPP.LOGD(TAG, "select_readtime(" + f_mid + ") error : " + e);
        }
        return ret;
    }


    public boolean exists_mid(String strMid) {
        try
        {
            StringBuilder query = new StringBuilder();

            query.append("select * from t_message ");
            query.append(" where f_mid=?");

            Cursor c = m_app.get_db().select(query.toString(), new String[] { strMid });
            if( c!=null ) {
                if( c.moveToFirst() ) {
                    c.close();
                    return true;
                }
                c.close();
            }
        }
        catch(Exception e)
        {
            IVTAPP.LOGD(TAG, "exists_mid(" + strMid + ") error : " + e);
        }
        return false;
    }

    /**
     * Two deletes remove the user's sent and received messages. A true result means neither call
     * threw, not that anything was removed.
     */
    public boolean delete_userid(String strUserId)
    {
        boolean blnRet = false;
        try
        {
            m_app.get_db().delete("t_message", "f_from=?", new String[] { strUserId });
            m_app.get_db().delete("t_message", "f_to=?", new String[] { strUserId });
            blnRet = true;
        }
        catch(Exception e)
        {
            IVTAPP.LOGD(TAG, "delete_userid(" + strUserId + ") error : " + e);
        }
        return blnRet;
    }

    public boolean delete_mid(String f_mid)
    {
        try
        {
            // Comma-separated ids, as select_not_read produces them, are deleted one by one, so
            // "m1,m3" runs two deletes. split drops trailing empty strings, so ids is empty only
            // for input made of commas alone, and then the whole string is used as one id. A null
            // argument throws inside the try and gives false.
            String[] ids = f_mid.split(",");
            if( ids.length == 0 ) {
                m_app.get_db().delete("t_message", "f_mid=?", new String[] { f_mid });
            } else {
                for(int i=0; i<ids.length; i++) {
                    m_app.get_db().delete("t_message", "f_mid=?", new String[] { ids[i] });
                }
            }
            return true;
        }
        catch(Exception e)
        {
            IVTAPP.LOGD(TAG, "delete_userid(" + f_mid + ") error : " + e);
        }
        return false;
    }



    public boolean delete_all()
    {
        boolean blnRet = false;
        try
        {
            // An empty where clause with no arguments puts no row filter on the delete, so it
            // targets every row of t_message.
            m_app.get_db().delete("t_message", "",null);
            blnRet = true;
        }
        catch(Exception e)
        {
            IVTAPP.LOGD(TAG, "delete_all() error : " + e);
        }
        return blnRet;
    }

    /**
     * Keeps the row but sets f_time to "0" and blanks f_data, so exists_mid still finds the id
     * afterwards. Returns true whenever the update does not throw.
     */
    public boolean expired_mid(String f_mid) {
        boolean blnRet = false;
        try
        {
            ContentValues val;
            val = new ContentValues();
            val.put("f_time", "0");
            val.put("f_data", "");
            m_app.get_db().update("t_message", val, "f_mid=?", new String[] { f_mid });
            blnRet = true;
        }
        catch(Exception e)
        {
            IVTAPP.LOGD(TAG, "delete_userid(" + f_mid + ") error : " + e);
        }
        return blnRet;
    }

    /**
     * Unlike expired_mid, blanks only f_data and leaves f_time and the other fields as they were.
     */
    public boolean remove_data_mid(String f_mid) {
        boolean blnRet = false;
        try
        {
            ContentValues val;
            val = new ContentValues();
            val.put("f_data", "");
            m_app.get_db().update("t_message", val, "f_mid=?", new String[] { f_mid });
            blnRet = true;
        }
        catch(Exception e)
        {
            IVTAPP.LOGD(TAG, "delete_userid(" + f_mid + ") error : " + e);
        }
        return blnRet;
    }


}
