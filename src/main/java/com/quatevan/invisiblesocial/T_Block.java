/*
 * Gives access to the t_block table through the application's get_db() helper, with rows read into
 * BlockListRow objects and looked up, inserted, renamed or deleted by f_userid. insert calls
 * is_exist_userid first, so a user is stored once. Each method catches its own exceptions and logs
 * them, then reports failure through a false, null or partial result instead of throwing.
 */
package com.quatevan.invisiblesocial;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

public class T_Block {
    private static final String TAG = "T_Block";
    private IVTAPP m_app = null;
    /**
     * This list is reused and filled by select_all(). get_list returns this same instance, so a
     * caller holding it sees each later refill.
     */
    private ArrayList<BlockListRow> m_list = new ArrayList<BlockListRow>();

    public T_Block(Context context) {
        m_app = (IVTAPP) context.getApplicationContext();
    }

    public ArrayList<BlockListRow> get_list() {
        return m_list;
    }
    public int select_all() {
        return select_all(m_list);
    }
    /**
     * Clears the given list first, then appends one row per record. The return value is the list
     * size: 0 for an empty table, and after a failure midway only the rows added before the
     * exception. Fields come from column positions 0 to 2 of select *, so the table's column order
     * decides which value lands in which field.
     */
    public int select_all(ArrayList<BlockListRow> list) {
        try {
            list.clear();
            String sql = "select * from t_block";
            Cursor c = m_app.get_db().select(sql, null);
            if (c != null){
                if(c.moveToFirst()) {
                    do{
                        BlockListRow item = new BlockListRow();
                        item.f_userid = c.getString(0);
                        item.f_name = c.getString(1);
                        item.f_regdate = c.getString(2);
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
     * Returns the first matching row, or null when nothing matches or the query fails. The cursor
     * is closed after the try, so it is released on both paths.
     */
    public BlockListRow select_userid(String strUserId) {
        Cursor c = null;
        BlockListRow item = null;
        try {
            String sql = "select * from t_block where f_userid=?";
            c = m_app.get_db().select(sql, new String[] { strUserId });
            if (c != null){
                if(c.moveToFirst()) {
                    item = new BlockListRow();
                    item.f_userid = c.getString(0);
                    item.f_name = c.getString(1);
                    item.f_regdate = c.getString(2);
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
     * Any error is logged and reported as false, the same as a missing user, so insert then goes
     * on to attempt the insert.
     */
    public boolean is_exist_userid(String strUserId)
    {
        try
        {
            String sql = "select f_userid from t_block where f_userid=?";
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
            IVTAPP.LOGD(TAG, "is_exist_t_block(" + strUserId + ") error : " + e);
        }
        return false;
    }

    /**
     * Returns true whenever no exception occurs, even if no row had that id; update_username below
     * follows the same rule.
     */
    public boolean delete_userid(String strUserId)
    {
        boolean blnRet = false;
        try
        {
            m_app.get_db().delete("t_block", "f_userid=?", new String[] { strUserId });
            blnRet = true;
        }
        catch(Exception e)
        {
            IVTAPP.LOGD(TAG, "delete_userid(" + strUserId + ") error : " + e);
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
            m_app.get_db().update("t_block", val, whereClause, whereArgs);
            blnRet = true;
        }
        catch(Exception e)
        {
            IVTAPP.LOGD(TAG, "update t_block (" + strUserId + ") error : " + e);
        }
        return blnRet;
    }


    /**
     * An id that is already present returns true without writing, so a repeated insert neither
     * fails nor changes the stored name. f_regdate is stamped with IVTUtil.now_full(), and only a
     * returned row id above zero counts as success.
     */
    public boolean insert(String f_userid, String f_name, String f_idphoto_url) {
        boolean blnRet = false;
        try {
            if(is_exist_userid(f_userid) )
                return true;
            ContentValues val;
            val = new ContentValues();
            val.put("f_userid", f_userid);
            val.put("f_name", f_name);
            val.put("f_idphoto_url", f_idphoto_url);
            val.put("f_regdate", IVTUtil.now_full());
            long lRet = m_app.get_db().insert("t_block", null, val);
            if (lRet > 0) {
                IVTAPP.LOGD(TAG, "블럭 디비 추가 : [" + lRet + "]" + f_userid );
                blnRet = true;
            }
            else {
                IVTAPP.LOGD(TAG, "블럭 디비 추가 실패 : [" + lRet + "]" + f_userid );
            }
        }
        catch (Exception e)
        {
            IVTAPP.LOGD(TAG, "채팅리스트 디비 추가 실패 : ["+f_userid+"]" + e);
        }
        return blnRet;
    }


}
