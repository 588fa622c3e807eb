package com.daldanor.client.model;

/**
 * One line of a pole's event log: epoch seconds, event type and event value, both in hex.
 */
public class LogData {
	private final Integer timestamp;
	private final String eventType;
	private final String eventValue;

	public LogData(Integer timestamp, String eventType, String eventValue) {
		this.timestamp = timestamp;
		this.eventType = eventType;
		this.eventValue = eventValue;
	}

	public Integer getTimestamp() {
		return timestamp;
	}

	public String getEventType() {
		return eventType;
	}

	public String getEventValue() {
		return eventValue;
	}
}
