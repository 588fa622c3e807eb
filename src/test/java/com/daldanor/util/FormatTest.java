/*
 * formatMac puts colons between the byte pairs of a 12-digit MAC, and deformatMac removes them.
 * Eleven digits or null give an empty string.
 */
package com.daldanor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FormatTest {

	@Test
	void macRoundTripsAndOnlyTwelveDigitsAreFormatted() {
		assertEquals("00:1A:2B:3C:4D:5E", Format.formatMac("001A2B3C4D5E"));
		assertEquals("001A2B3C4D5E", Format.deformatMac(Format.formatMac("001A2B3C4D5E")));
		assertEquals("", Format.formatMac("001A2B3C4D5"));
		assertEquals("", Format.formatMac(null));
		assertEquals("", Format.deformatMac(null));
	}
}
