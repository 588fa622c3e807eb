/*
 * Holds one stored pole row in memory: id and MAC address are fixed at creation, while name, host,
 * serial and firmware can be changed and written back through the manager.
 */
package com.daldanor.dao;

/**
 * A pole stored in the database. The MAC address identifies it; the other columns follow the pole.
 */
public class Pole {
	/**
	 * Database key; MainController compares it rather than object identity when it reselects a
	 * pole after reloading the list.
	 */
	private final int id;
	private String poleName;
	private String hostName;
	private String poleSerial;
	/**
	 * Final because readPole finds a stored pole by this address.
	 */
	private final String macAddress;
	private String firmwareVersion;

	public Pole(int id, String poleName, String hostName, String poleSerial, String macAddress, String firmwareVersion) {
		this.id = id;
		this.poleName = poleName;
		this.hostName = hostName;
		this.poleSerial = poleSerial;
		this.macAddress = macAddress;
		this.firmwareVersion = firmwareVersion;
	}

	public int getId() {
		return id;
	}

	public String getPoleName() {
		return poleName;
	}

	public void setPoleName(String poleName) {
		this.poleName = poleName;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getPoleSerial() {
		return poleSerial;
	}

	public void setPoleSerial(String poleSerial) {
		this.poleSerial = poleSerial;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	/** Shown in the window's pole list. */
	@Override
	public String toString() {
		// An unset part shows as "null", e.g. "Gate 7 (null)" for a pole without a host name.
		return poleName + " (" + hostName + ")";
	}
}
