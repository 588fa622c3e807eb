package com.daldanor.util;

public class Format {

	/*
	 * Format a String mac by putting a separator between every 2 characters.
	 * If the input is not of length 12, return an empty String.
	 */
	public static String formatMac(String mac) {
		String res = "";
		// Null or any trimmed length other than 12 gives "". For example, "001A2B3C4D5E" becomes
		// "00:1A:2B:3C:4D:5E".
		if (mac != null && mac.trim().length()==12){
			mac = mac.trim();
			res += mac.substring(0, 2) + ":";
			res += mac.substring(2, 4) + ":";
			res += mac.substring(4, 6) + ":";
			res += mac.substring(6, 8) + ":";
			res += mac.substring(8, 10) + ":";
			res += mac.substring(10, 12);
		}
		return res;
	}
	
	/*
	 * Deformat a String mac by removing any character ":"
	 */
	public static String deformatMac(String mac) {
		String res = "";
		if (mac != null){
			// Null input gives "" rather than null.
			res = mac.replace(":", "");
		}
		return res;
	}

}
