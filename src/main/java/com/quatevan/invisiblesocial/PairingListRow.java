/*
 * One pairing entry; all fields start empty, not null, and a status of "ERROR" makes
 * PairingActivity refuse to open a chat.
 */
package com.quatevan.invisiblesocial;

public class PairingListRow
{
	public String f_userid = "";
	public String f_phonenumber = "";
	public String f_name = "";
	public String f_idphoto_url = "";
	public String f_status = "";
}
