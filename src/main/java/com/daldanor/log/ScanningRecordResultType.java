/*
 * Outcomes reported by ScanningRecord.find; FOUND_MULTIPLE_RECORDS is only the summary for several
 * entries.
 */
package com.daldanor.log;

public enum ScanningRecordResultType {
	NO_RECORD_FOUND, FOUND_NO_DETECTION, FOUND_DETECTION, FOUND_MULTIPLE_RECORDS, INVALID_KEY;
}
