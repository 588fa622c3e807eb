package com.daldanor.dao;

import com.daldanor.client.model.LogData;

/**
 * A stored event of a pole: a line of its log, as kept in the database.
 */
public class Events extends LogData {

	public Events(Integer timestamp, String eventType, String eventValue) {
		super(timestamp, eventType, eventValue);
	}
}
