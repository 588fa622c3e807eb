package com.daldanor.server;

/**
 * Class stores software version information for the components of the system.
 */
public class Versions {
    /**
     * Separator used between property name and value in toString representation of versions.
     */
	public final static String SEP = "=";
	
	public String sms;
	public String ultra;
	public String main;
	public String gui;
	public String beacon;
	public String sensor;
	public String ultraGuide;
	public String smsGuide;

	/**
	 * Creates a Versions object with all versions unknown (null).
	 */	
	public Versions() {
		sms = null;
		ultra = null;
		main = null;
		gui = null;
		beacon = null;
		sensor = null;
		ultraGuide = null;
		smsGuide = null;
	}
    
    /** matches up with shipped version. */
	public void setShipped() {
		sms = "2.0";
		ultra = "3.0";
		main = "2.4.37";
		gui = "1.3.18";
		beacon = null;
		sensor = null;
		ultraGuide = "3.02";
		smsGuide = "1.30";
	}
	
    /**
     * Constructor parses given string according to toString format.
     * Parsing method is rigid, each line is split at the separator.
     * @param fromString Versions object in string form, as returned by toString.
     */
	public Versions(String fromString) {
		String[] lines = fromString.split("\n");
		sms = lines[0].split(SEP)[1].equals("null")? null : lines[0].split(SEP)[1];
		ultra =	lines[1].split(SEP)[1].equals("null")? null : lines[1].split(SEP)[1];
		main =	lines[2].split(SEP)[1].equals("null")? null : lines[2].split(SEP)[1];
		gui =	lines[3].split(SEP)[1].equals("null")? null : lines[3].split(SEP)[1];
		beacon =lines[4].split(SEP)[1].equals("null")? null : lines[4].split(SEP)[1];
		sensor =lines[5].split(SEP)[1].equals("null")? null : lines[5].split(SEP)[1];
		ultraGuide = lines[6].split(SEP)[1].equals("null")? null : lines[6].split(SEP)[1];
		smsGuide = lines[7].split(SEP)[1].equals("null")? null : lines[7].split(SEP)[1];
	}
	
    /**
     * @return versions object, stored as string, one property statement per line.
     */
	public String toString() {
		String string = "";
		string += "sms" + SEP + sms + "\n";
		string += "ultra" + SEP + ultra + "\n";
		string += "main" + SEP + main + "\n";
		string += "gui" + SEP + gui + "\n";
		string += "beacon" + SEP + beacon + "\n";
		string += "sensor" + SEP + sensor + "\n";
		string += "ultraGuide" + SEP + ultraGuide + "\n";
		string += "smsGuide" + SEP + smsGuide;
		return string;
    }


	/**
     * Updates this version object with all given (not null) versions from given object.
     * Null versions in the given "newVersions" don't overwrite current versions.
     * @param newVersions the new versions to update the current versions with
     */
	public void update(Versions newVersions) {
		if(newVersions.sms != null) sms = newVersions.sms;
		if(newVersions.ultra != null) ultra = newVersions.ultra;
		if(newVersions.main != null) main = newVersions.main;
		if(newVersions.gui != null) gui = newVersions.gui;
		if(newVersions.beacon != null) beacon = newVersions.beacon;
		if(newVersions.sensor != null) sensor = newVersions.sensor;
		if(newVersions.ultraGuide != null) ultraGuide = newVersions.ultraGuide;
		if(newVersions.smsGuide != null) smsGuide = newVersions.smsGuide;
	}
}
