/*
 * Gives access to the t_chatlist table through the application's get_db(), with one row per chat
 * partner holding name, phone, photo, status, unread count and last-message info. Rows are read by
 * column position into ChatListRow objects. sync_with_paring copies contact details from the
 * pairing table, reached through m_app.get_t_paring(), onto chat rows that have a match. Counters
 * and last-message fields are changed by separate update methods. Each method catches and logs its
 * own exceptions and returns false, null, 0 or a partial list rather than throwing.
 */
package com.quatevan.invisiblesocial;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

public class T_Chatlist {
    private static final String TAG = "T_Chatlist";
    private IVTAPP m_app = null;
    /**
     * This shared list is refilled by select_all(). get_list returns the same instance, so callers
     * keep seeing later refills.
     */
    private ArrayList<ChatListRow> m_list = new ArrayList<ChatListRow>();

    public T_Chatlist(Context context) {
        m_app = (IVTAPP) context.getApplicationContext();
        m_list.clear();
    }

    public ArrayList<ChatListRow> get_list() {
        return m_list;
    }
    public int select_all() {
        return select_all(m_list);
    }
    /**
     * Clears the list, then maps columns 0 to 7 of select * by position into each row. The return
     * value is the list size, which after a mid-read error counts only the rows added so far.
     */
    public int select_all(ArrayList<ChatListRow> list) {
        try {
            list.clear();
            String sql = "select * from t_chatlist";
            Cursor c = m_app.get_db().select(sql, null);
            if (c != null){
                if(c.moveToFirst()) {
                    do{
                        ChatListRow item = new ChatListRow();
                        item.f_userid = c.getString(0);
                        item.f_phonenumber = c.getString(1);
                        item.f_name = c.getString(2);
                        item.f_count = c.getInt(3);
                        item.f_idphoto_url = c.getString(4);
                        item.f_status = c.getString(5);
                        item.f_last_message_time = c.getString(6);
                        item.f_last_message_mode = c.getString(7);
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
     * For each chat row, looks up the pairing row with the same f_userid and overwrites name,
     * phone, photo url and status with the pairing values. The unread count and last-message
     * fields stay as they are. A chat user with no pairing row is only logged and keeps its old
     * values.
     */
    public void sync_with_paring()
    {
        try {
            // 리스트 업데이트
            String sql = "select f_userid from t_chatlist";
            Cursor c = m_app.get_db().select(sql, null);
            if (c != null){
                if(c.moveToFirst()) {
                    do{
                        String f_userid = c.getString(0);
                        PairingListRow item = m_app.get_t_paring().select_userid(f_userid);
                        if( item!=null ) {
                            // Each update has its own try, so a failing row is logged and the loop
                            // moves on to the next user instead of abandoning the sync.
                            try {
                                ContentValues val;
                                val = new ContentValues();
                                val.put("f_name", item.f_name);
                                val.put("f_phonenumber", item.f_phonenumber);
                                val.put("f_idphoto_url", item.f_idphoto_url);
                                val.put("f_status", item.f_status);
                                m_app.get_db().update("t_chatlist", val, "f_userid=?", new String[] { f_userid });
                            } catch( Exception e) {
                                IVTAPP.LOGD(TAG, "sync_with_paring error : ["+f_userid+"] " + e);
                            }
                        }
                        else {
                            IVTAPP.LOGD(TAG, "sync_with_paring(" +f_userid+") is null" );
                        }
                    } while(c.moveToNext());
                }
                c.close();
            }
        }
        catch(Exception e)
        {
            IVTAPP.LOGD(TAG, "채팅 리스트 가져오기 실패" + e);
        }
    }

    /**
     * Returns null when no row matches or the query fails. The cursor is closed after the try on
     * both paths.
     */
    public ChatListRow select_userid(String strUserId) {
        ChatListRow item = null;
        Cursor c = null;
        try {
            String sql = "select * from t_chatlist where f_userid=?";
            c = m_app.get_db().select(sql, new String[] { strUserId });
            if (c != null){
                if(c.moveToFirst()) {
                    item = new ChatListRow();
                    item.f_userid = c.getString(0);
                    item.f_phonenumber = c.getString(1);
                    item.f_name = c.getString(2);
                    item.f_count = c.getInt(3);
                    item.f_idphoto_url = c.getString(4);
                    item.f_status = c.getString(5);
                    item.f_last_message_time = c.getString(6);
                    item.f_last_message_mode = c.getString(7);
                    // These two fields have no column in t_chatlist, so they are set to empty
                    // strings rather than left null.
                    item.f_customstatus = "";
                    item.f_userstatus = "";
                }
            }
        }
        catch(Exception e)
        {
            IVTAPP.LOGD(TAG, "채팅 리스트 가져오기 실패" + e);
        }
        if( c!=null ) {
            try {
                c.close();
            } catch (Exception e) {
            }
        }
        return item;
    }

    /**
     * Sums f_count over all rows into one unread total; for example, counts 2, 0 and 5 give 7. On
     * an empty table SUM yields NULL, and on any error the method returns 0.
     */
    public int get_notread_total_count() {
        int nRet = 0;
        try {
            String sql;
            sql = "select sum(f_count) from t_chatlist";
            Cursor c = m_app.get_db().select(sql, null);
            if( c!=null ) {
                if( c.moveToFirst() ) {
                    nRet = c.getInt(0);
                    c.close();
                }
            }
        }
        catch(Exception e)
        {
            IVTAPP.LOGD(TAG, "get_notread_total_count() error : " + e);
        }
        return nRet;
    }

    /**
     * Errors are logged and reported as false, the same as a missing user.
     */
    public boolean is_exist_userid(String strUserId)
    {
        try
        {
            String sql = "select f_userid from t_chatlist where f_userid=?";
            Cursor c = m_app.get_db().select(sql, new String[] { strUserId });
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
            IVTAPP.LOGD(TAG, "is_exist_t_chatlist(" + strUserId + ") error : " + e);
        }
        return false;
    }

    /**
     * Returns true whenever the delete call does not throw, whether or not a row matched.
     */
    public boolean delete_userid(String strUserId)
    {
        boolean blnRet = false;
        try
        {
            m_app.get_db().delete("t_chatlist", "f_userid=?", new String[] { strUserId });
            blnRet = true;
        }
        catch(Exception e)
        {
            IVTAPP.LOGD(TAG, "is_exist_t_chatlist(" + strUserId + ") error : " + e);
        }
        return blnRet;
    }

    public boolean update_username(String strUserId, String strUserName)
    {
        boolean blnRet = false;
        try
        {
            ContentValues val;
            val = new ContentValues();
            val.put("f_name", strUserName);
            String whereClause = "f_userid = ?";
            String[] whereArgs = { strUserId };
            m_app.get_db().update("t_chatlist", val, whereClause, whereArgs);
            blnRet = true;
        }
        catch(Exception e)
        {
            IVTAPP.LOGD(TAG, "update t_chatlist (" + strUserId + ") error : " + e);
        }
        return blnRet;
    }


    /**
     * An existing f_userid returns true without writing, so the caller cannot tell a fresh insert
     * from a duplicate. New rows get f_status "OK" and no last-message values; those are set later
     * by update_last_message_info. Only a returned row id above zero counts as success.
     */
    public boolean insert(String f_userid, String f_phonenum, String f_name, String f_idphoto_url, int f_count) {
        boolean blnRet = false;
        try {
            // 중복일 경우 삽입하지 않음
            if( is_exist_userid(f_userid)== true )
                return true;

            ContentValues val;
            val = new ContentValues();
            val.put("f_userid", f_userid);
            val.put("f_phonenumber", f_phonenum);
            val.put("f_name", f_name);
            val.put("f_count", f_count);
            val.put("f_idphoto_url", f_idphoto_url);
            val.put("f_status", "OK");
            long lRet = m_app.get_db().insert("t_chatlist", null, val);
            if (lRet > 0) {
                IVTAPP.LOGD(TAG, "Chat list added : [" + lRet + "]" + f_userid + " - " + f_count);
                blnRet = true;
            }
            else {
                IVTAPP.LOGD(TAG, "Chat list add failure : [" + lRet + "]" + f_userid + " - " + f_count);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            IVTAPP.LOGD(TAG, "Chat list Exception : ["+f_userid+"]" + e);
        }
        return blnRet;
    }

    /**
     * Replaces the stored count rather than adding to it, so callers pass the new total, for
     * example 0 to mark a chat read. Unlike update_username, it returns true only when the update
     * reports at least one changed row, so an unknown user gives false.
     */
    public boolean update_new_message_count(String f_userid, int f_count) {
        try {
            ContentValues val = new ContentValues();
            val.put("f_count", f_count);
            int b = m_app.get_db().update("t_chatlist", val, "f_userid=?", new String[] { f_userid });
            if( b > 0 )
                return true;
        }
        catch(Exception e)
        {
            IVTAPP.LOGD(TAG, "새로운 메세지 갯수 업데이트 실패 : ["+f_userid+"]" + e);
        }
        return false;
    }

    /**
     * Stamps the current time from IVTUtil.now_full() and the direction: "SEND" when blnSend is
     * true, "RECV" otherwise. Like update_new_message_count, it returns false when no row has that
     * f_userid.
     */
    public boolean update_last_message_info(String f_userid, boolean blnSend) {
        try {
            ContentValues val = new ContentValues();
            val.put("f_last_message_time", IVTUtil.now_full());
            val.put("f_last_message_mode", (blnSend) ? "SEND":"RECV");
            int b = m_app.get_db().update("t_chatlist", val, "f_userid=?", new String[] { f_userid });
            if( b > 0 )
                return true;
        }
        catch(Exception e)
        {
            IVTAPP.LOGD(TAG, "새로운 메세지 갯수 업데이트 실패 : ["+f_userid+"]" + e);
        }
        return false;
    }



}
