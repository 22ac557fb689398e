/*
 * One address-list entry: its user fields start as empty strings rather than null, and its bitmap
 * starts as null.
 */
package com.quatevan.invisiblesocial;

import android.graphics.Bitmap;

public class AddressListRow
{
	public String f_userid = "";
	public String f_name = "";
	public String f_display_name = "";
	public String f_socialid = "";
	public String f_idphoto_url = "";
	public String f_phonenumber_find = "";
	public String f_order_key = "";
	public Bitmap f_bm = null;
}
