/*
 * Runs ScanningRecord.find on a fixed list of codes for pole 1 and compares each outcome with an
 * expected type. On a match it prints details from the results list; on a mismatch it prints the
 * expected type and the listed timestamp. The outcomes depend on the events EventDAOManager
 * returns for pole 1, so the expectations only hold against that data. A colored line at the end
 * reports whether every case matched.
 */
package com.daldanor.log;

public class ScanningRecordTest {
	static final int poleID = 1;
	/**
	 * The codes, dates and results arrays are parallel and indexed by the same test case, so they
	 * must keep the same length and order; dates is only printed for failures.
	 */
	static final String[] codes = { "23456", "34567", "45678", "56789", "5678A", "00001", "0000A", "0000K", "!!123", "!123", "?123", "123", "654321" };
	static final String[] dates = { "2022-02-10 13:29:30", "2022-03-02 13:22:55", "2022-03-22 13:16:20", "2022-04-11 13:09:45", "2022-04-11 13:09:46",
			"2022-01-01 00:00:01", "2022-01-01 00:00:10", "2022-01-01 00:00:20", "N/A", "N/A", "2022-01-01 00:22:51",  "2022-01-01 00:22:51",  "2033-10-08 10:42:01" };
	static final ScanningRecordResultType[] results = { ScanningRecordResultType.NO_RECORD_FOUND, ScanningRecordResultType.NO_RECORD_FOUND,
			ScanningRecordResultType.FOUND_NO_DETECTION, ScanningRecordResultType.FOUND_DETECTION, ScanningRecordResultType.FOUND_DETECTION,
			ScanningRecordResultType.FOUND_MULTIPLE_RECORDS, ScanningRecordResultType.FOUND_MULTIPLE_RECORDS, ScanningRecordResultType.FOUND_MULTIPLE_RECORDS,
			ScanningRecordResultType.INVALID_KEY ,  ScanningRecordResultType.INVALID_KEY, ScanningRecordResultType.FOUND_NO_DETECTION, ScanningRecordResultType.FOUND_NO_DETECTION, ScanningRecordResultType.FOUND_NO_DETECTION };

	public static void main(String[] args) {
		boolean allPassed = true;
		for (int testCase = 0; testCase < codes.length; testCase++) {
			ScanningRecord sr = new ScanningRecord(poleID, codes[testCase]);
			ScanningRecordResultType result = sr.find();

			boolean correct = result == results[testCase];

			if (correct) {

				System.out.print("Test case " + testCase + " passed");
				System.out.println(" (result = " + result + ")");
				
				switch (result) {
				case NO_RECORD_FOUND:

					// Decodes the raw code itself because no result entry exists for
					// NO_RECORD_FOUND; the time is shown in UTC.
					String time = ScanningRecord.getDisplayTime(ScanningRecord.codeToDate(codes[testCase]));
					System.out.println("(no record found, time = " + time + ")");
					break;
				case FOUND_NO_DETECTION:
					// FOUND_NO_DETECTION is only returned for a single entry, so index 0 is the
					// one result.
					time = ScanningRecord.getDisplayTime(sr.results.get(0).displayTime);
					System.out.println(" (record found, no detection, time = " + time + ")");
					break;
				case FOUND_DETECTION:
					time = ScanningRecord.getDisplayTime(sr.results.get(0).displayTime);
					String detectionEventString = sr.results.get(0).detectionEvent.getEventValue();
					// Splits the value the same way find ranks it: the first two characters form
					// the level and the rest the zone.
					int level = Integer.parseInt(detectionEventString.substring(0, 2));
					int zone = Integer.parseInt(detectionEventString.substring(2));
					System.out.println(" (record found, detection, time = " + time + ")");
					System.out.println(" (Level " + level + " Zone " + zone + ")");
					break;
				case FOUND_MULTIPLE_RECORDS:
					System.out.println("Multiple records found (" + sr.results.size() + ")\n");
					StringBuilder sb = new StringBuilder();
					for (ScanningRecordResult res : sr.results) {
						
						// A null detectionEvent marks an entry without a type "00" event, so only
						// the screening time is printed.
						if (res.detectionEvent != null) {
						time = ScanningRecord.getDisplayTime(res.displayTime);
						level = Integer.parseInt(res.detectionEvent.getEventValue().substring(0, 2));
						zone = Integer.parseInt(res.detectionEvent.getEventValue().substring(2));
						sb.append("Detection found : Level " + level + " Zone " +  zone+"\n");
						sb.append("Screening time: " + time+"\n");
						
						} else {
						
							time = ScanningRecord.getDisplayTime(res.displayTime);
							sb.append("No detection event\n");
							sb.append("Screening time: " + time+"\n");
						}
					}
					System.out.println(sb);
					break;
				case INVALID_KEY:
					// Nothing is printed for an invalid key.
					break;
				default:
					System.out.println("Unknown result type");

				}


			} else {
				allPassed = false;
				System.out.print("Test case " + testCase + " failed");
				System.out.print(" (expected " + results[testCase] + ", got " + result + ")");
				System.out.print(" (code = " + codes[testCase] + ", timestamp = " + dates[testCase] + ")");

			}
			// Ends the line on both branches, since the failure branch prints with print only.
			System.out.println();
		}

		// ANSI escape sequences that color the final line in terminals that support them.
		String RESET = "\u001B[0m";
		String RED = "\u001B[31m";
		String GREEN = "\u001B[32m";
		if (allPassed) {
			System.out.println(GREEN + "All tests passed" + RESET);
		} else {
			System.out.println(RED + "At least one test failed" + RESET);
		}
	}
}
