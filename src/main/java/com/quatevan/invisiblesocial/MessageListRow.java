/*
 * Data holder for one chat message row. Every string field starts empty, so toString prints no
 * null unless a caller assigns one.
 */
package com.quatevan.invisiblesocial;

import android.text.Spanned;

public class MessageListRow {
	String f_seq = "";
	String f_mid = "";
	String f_to = "";
	String f_from = "";
	String f_type = "";
	String f_data = "";
	String f_time = "";
	String f_regdate = "";
	String f_status = "";
	String f_readtime = "";
	boolean f_is_touch = false;
	boolean f_is_checked = false;
	long f_last_sec = 0;
	Spanned sp = null;
	
	@Override
	public String toString() {
		String rtn_str = "";

		// Leaves out the touch and checked flags and the Spanned text; f_readtime is followed by a
		// comma with no space.
		rtn_str = "f_seq=" + f_seq + ", " + "f_mid=" + f_mid + ", " + "f_to=" + f_to + ", " + "f_from=" + f_from + ", " + "f_type=" + f_type + ", "
				+ "f_data=" + f_data + ", " + "f_time=" + f_time + ", " + "f_regdate=" + f_regdate + ", " + "f_status=" + f_status + ", " +
				"f_readtime=" + f_readtime + ","
				+ "f_last_sec=" + String.valueOf(f_last_sec);

		return rtn_str;
	}
}
