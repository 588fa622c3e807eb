/*
 * Decodes a base-36 key into a count of seconds from the start of 2022 and searches one pole's
 * event log for a screening around that time. find() builds candidate codes, decodes each, and
 * passes it to findRecord. findRecord needs a type "15"/"0000" event within two seconds of the
 * decoded time, then a type "15"/"0100" event 7 to 10 seconds before it. It then collects the type
 * "00" events between the two. Each match is added to the public results list, and find reports
 * from how many entries there are.
 */
package com.daldanor.log;

import com.daldanor.dao.Events;
import com.daldanor.dao.manager.EventDAOManager;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class ScanningRecord {
	private final int poleId;
	private final String key;
	private final boolean guess6thDigit;
	/**
	 * Filled by find with one entry per matched candidate, plus an INVALID_KEY entry when a code
	 * fails to decode. It is never cleared, so calling find again appends to the earlier entries
	 * and changes the summary it returns.
	 */
	public final ArrayList<ScanningRecordResult> results;

	public ScanningRecord(int poleId, String key) {
		this.poleId = poleId;
		// Question marks are removed before the length check, so "1234?5" becomes "12345" and
		// counts as a five-character key that gets guessed leading digits.
		this.key = key.replace("?", "");
		this.guess6thDigit = this.key.length() == 5;
		this.results = new ArrayList<>();
	}



	public ScanningRecordResultType find() {
		ArrayList<String> codesToCheck = getCodes();

		for (String code : codesToCheck) {
			Date decodedStop = codeToDate(code);
			if (decodedStop == null) {
				results.add(new ScanningRecordResult(ScanningRecordResultType.INVALID_KEY, null, 0, null));
				// A code that does not decode ends the loop, keeping any entries already added;
				// this entry counts toward the summary like a match.
				break;
			}

			ScanningRecordResult result = findRecord(decodedStop);
			
			if (result != null && result.type != null) {
				results.add(result);
			}
		}

		// One entry returns its own type; two or more collapse to FOUND_MULTIPLE_RECORDS, and the
		// per-code details stay in results.
		if (results.isEmpty()) {
			return ScanningRecordResultType.NO_RECORD_FOUND;
		} else if (results.size() == 1) {
			return results.get(0).type;
		} else {
			return ScanningRecordResultType.FOUND_MULTIPLE_RECORDS;
		}
	}

	private ArrayList<String> getCodes() {
		ArrayList<String> codesToCheck = new ArrayList<>();
		codesToCheck.add(key);
		// For key "12345" the candidates are "12345", "112345", "212345", "312345", "412345" and
		// "512345", checked in that order.
		if (guess6thDigit) {
			for (int i = 1; i <= 5; i++) {
				codesToCheck.add(i + key);
			}
		}
		return codesToCheck;
	}

	private ScanningRecordResult findRecord(Date decodedStop) {
		Date stop = findDetectionDisable(decodedStop);

		if (stop == null) {
			// Null means no disable event near the decoded time; find skips such candidates, so
			// they leave no entry.
			return null;
		}
		
		// look for start before stop
		Date start = null;

		// Each try is searched with the two-second tolerance on both sides. With the stop at
		// second 100 and 7 seconds, events from second 91 to 95 are checked, so the four tries
		// cover 5 to 12 seconds before the stop, nearest first.
		int[] possibleScreeningDurations = new int[] { 7, 8, 9, 10 };
		for (int duration : possibleScreeningDurations) {
			Date calculatedStart = new Date(stop.getTime() - TimeUnit.SECONDS.toMillis(duration));

			start = findDetectionEnable(calculatedStart);
			
			if (start != null) {
				break;
			}
		}
		
		if (start == null) {
			return null;
		}

		List<Events> alerts = detectionInRange(start, stop);
		
		if (alerts.isEmpty()) {
			return new ScanningRecordResult(ScanningRecordResultType.FOUND_NO_DETECTION, null, 0, stop);
		}

		Events largestAlert = alerts.get(0);

		for (Events event : alerts) {
			// Events are ranked by the integer in the first two characters of their value. Strict
			// greater-than keeps the earliest listed event on a tie.
			if (Integer.parseInt(event.getEventValue().substring(0, 2)) > Integer.parseInt(largestAlert.getEventValue().substring(0, 2))) {
				largestAlert = event;
			}
		}

		// The count covers every type "00" event in the window, not only the strongest one.
		return new ScanningRecordResult(ScanningRecordResultType.FOUND_DETECTION, largestAlert, alerts.size(), stop);
	}

	private Date findDetectionEnable(Date date) {
		return findDetectionEnableDisable(date, "0100");
	}

	private Date findDetectionDisable(Date date) {
		return findDetectionEnableDisable(date, "0000");
	}

	/**
	 * Looks two seconds either side of date and returns the time of the first event, in the order
	 * the DAO lists them, that has type "15" and the given value; otherwise it returns null.
	 */
	private Date findDetectionEnableDisable(Date date, String value) {
		long tolerance = TimeUnit.SECONDS.toMillis(2);
		Date rangeStart = new Date(date.getTime() - tolerance);
		Date rangeEnd = new Date(date.getTime() + tolerance);

		List<Events> events = EventDAOManager.getInstance().getEventsBetweenDates(poleId, rangeStart, rangeEnd);

		Date found = null;

		for (Events event : events) {
			if (event.getEventType().equals("15") && event.getEventValue().equals(value)) {
				// The stored timestamp is in seconds. Returning the event's own time, not the
				// searched time, makes the enable window and displayTime refer to the recorded
				// event.
				found = new Date(event.getTimestamp().intValue() * 1000L);
				break;
			}
		}

		return found;
	}
	
	private List<Events> detectionInRange(Date start, Date end) {
		List<Events> detectionEvents = EventDAOManager.getInstance().getEventsBetweenDates(poleId, start, end);
		List<Events> alerts = new ArrayList<>();

		for (Events event : detectionEvents) {
			if (event.getEventType().equals("00")) {
				alerts.add(event);
			}
		}
		return alerts;
	}

	public static Date codeToDate(String code) {
		// convert base36 code to a 2022 epoch
		String stopTimestamp = fromBase36(code.replace("?", ""));
		
		return from2022Epoch(stopTimestamp);
	}

	/** Converts Epoch time since 1 jan 2022 to date object */
	public static Date from2022Epoch(String epoch_2022) {
		final long offset_2022 = 1640995200L; /* 1 jan 2022 in seconds since 1970 epoch */
		long epoch;

		try {
			// Long.parseLong also throws NumberFormatException for null, so a failed fromBase36
			// decode ends here as null, as does a number beyond long range.
			epoch = Long.parseLong(epoch_2022);
		} catch (NumberFormatException e) {
			return null;
		}

		// Example: code "10" decodes to 36, giving 1640995236 seconds, 36 seconds past the offset.
		long epoch_1970 = epoch + offset_2022;

		return new Date(epoch_1970 * 1000L);
	}

	/**
	 * Translation from base36 number to base10
	 * 
	 * @param b36 from base 36 to convert
	 * @return the number in base 10, or null if it is not a valid base 36 number
	 */
	public static String fromBase36(String b36) {
		try {
			// BigInteger accepts digits and letters in either case with an optional sign, so
			// "0000A" and "0000a" decode to the same 10.
			return new BigInteger(b36, 36).toString(10);
		} catch (Exception e) {
			return null;
		}
	}



	public static String getDisplayTime(Date displayTime) {

		String pattern = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		// Formats in UTC so the displayed value matches the zone-free epoch arithmetic above.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));

		return format.format(displayTime);
	}
}
