package com.daldanor.dao;

/**
 * A stored event of a pole: epoch seconds, event type and event value, both in hex.
 */
public class Events {
	private final Integer timestamp;
	private final String eventType;
	private final String eventValue;

	public Events(Integer timestamp, String eventType, String eventValue) {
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
