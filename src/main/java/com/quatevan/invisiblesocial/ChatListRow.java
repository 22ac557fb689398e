/*
 * One chat-list entry; the count starts at zero and every string starts empty rather than null.
 */
package com.quatevan.invisiblesocial;

public class ChatListRow
{
	int f_count = 0;
	String f_userid = "";
	String f_phonenumber = "";
	String f_name = "";
	String f_idphoto_url = "";
	String f_status = "";
	String f_last_message_time = "";
	String f_last_message_mode = "";
	
	String f_customstatus = "";
	String f_userstatus = "";
}
