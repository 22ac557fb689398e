/*
 * One blocked-user record from the block table's list; every field starts as an empty string.
 */
package com.quatevan.invisiblesocial;

public class BlockListRow
{
	public String f_userid = "";
	public String f_name = "";
	public String f_idphoto_url = "";
	public String f_regdate = "";
}
