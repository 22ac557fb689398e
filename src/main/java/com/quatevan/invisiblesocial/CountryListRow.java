/*
 * Holds one country entry; toString returns FullName, so string conversion and default adapter
 * views show the name.
 */
package com.quatevan.invisiblesocial;

import java.util.ArrayList;

public class CountryListRow {
	public String Key = "";
	public String CountryCode = "";
	public String FullName = "";
	public ArrayList<String> IDD = new ArrayList<String>();
	public ArrayList<String> NDD = new ArrayList<String>();
	public String NormalizedCountryCode = "";
	
	@Override
	public String toString() {
		return FullName;
	}
}
