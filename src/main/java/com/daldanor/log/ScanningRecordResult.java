/*
 * Holds one outcome for a candidate code: its type, the strongest type "00" event (or null), how
 * many such events were found, and the disable event's time, which is null for INVALID_KEY.
 */
package com.daldanor.log;

import com.daldanor.dao.Events;

import java.util.Date;

public class ScanningRecordResult {
	public final ScanningRecordResultType type;
	public final Events detectionEvent;
	public int detectionCount;
	public Date displayTime;


	public ScanningRecordResult(ScanningRecordResultType type, Events detectionEvent, int detectionCount, Date displayTime) {
		this.type = type;
		this.detectionEvent = detectionEvent;
		this.detectionCount = detectionCount;
		this.displayTime = displayTime;

	}
}
