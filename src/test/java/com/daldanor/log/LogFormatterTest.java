/*
 * Checks generateLogMessage's text for each event type code. A timestamp of 86400 seconds is
 * expected as 1970-01-02 00:00:00, followed by the separator and the message decoded from the
 * value's hex bytes.
 */
package com.daldanor.log;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daldanor.dao.Events;

import org.junit.jupiter.api.Test;

class LogFormatterTest {

	private static String line(String type, String value) {
		return LogFormatter.generateLogMessage(new Events(86400, type, value), ",");
	}

	@Test
	void eachCodeReadsItsBytesAsTheExportShowsThem() {
		// Values read as bytes or words. For example, 030A gives level 3 and zone 0x0A = 10, 0264
		// gives DC and 0x64 = 100%, and 012C read as one number gives 300. An unknown code such as
		// 1A echoes itself.
		assertEquals("1970-01-02 00:00:00,Alert L3 Z10", line("00", "030A"));
		assertEquals("1970-01-02 00:00:00,Power On DC 100%", line("01", "0264"));
		assertEquals("1970-01-02 00:00:00,Power Off 80%", line("02", "0050"));
		assertEquals("1970-01-02 00:00:00,Power mode Charge-only on DC", line("03", "d000"));
		assertEquals("1970-01-02 00:00:00,PIN unlock False", line("07", "0000"));
		assertEquals("1970-01-02 00:00:00,PIN new Master", line("08", "0000"));
		assertEquals("1970-01-02 00:00:00,Battery warning  to 20", line("0B", "0014"));
		assertEquals("1970-01-02 00:00:00,Time / Date changed ", line("0E", "0000"));
		assertEquals("1970-01-02 00:00:00,New profile FLR", line("13", "1000"));
		assertEquals("1970-01-02 00:00:00,New profile Unknown (30,00)", line("13", "3000"));
		assertEquals("1970-01-02 00:00:00,Detection Enabled", line("15", "0100"));
		assertEquals("1970-01-02 00:00:00,Freeway sensitivity to Unknown", line("16", "0002"));
		assertEquals("1970-01-02 00:00:00,Environment Score Recommended 10", line("17", "040A"));
		assertEquals("1970-01-02 00:00:00,People Count Stopped At 300", line("19", "012C"));
		assertEquals("1970-01-02 00:00:00,1A 1A", line("1A", "0000"));
	}
}
