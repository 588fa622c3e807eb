/*
 * Turns one stored event into a single readable log line: its UTC time, a caller-given separator,
 * an event name and a decoded value. The event type is a two-digit hex code, and the value is a
 * hex string whose first byte (characters 0-2) and second byte (characters 2-4) are read
 * differently for each code. processEventName and processEventValue switch on the same trimmed
 * code, and both fall back to the code itself, so an unlisted code such as 1A gives the line
 * ending in 1A 1A. Codes are matched as text without upper-casing, so 0a does not match 0A. Both
 * the CSV and the PDF exports build their rows through generateLogMessage.
 */
package com.daldanor.log;

import com.daldanor.dao.Events;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class LogFormatter {
     //Converts 2 digit hex value to its correct readable value
    private static String processEventValue(String eventType, String eventValue) {
        String readableEventValue = null, hexValueP1, hexValueP2;
        int integerValueP1, integerValueP2;

        //Process event value depending on eventCode
        switch (eventType.trim()) {
            //Alert
            case "00":
                // Both bytes become decimal numbers, e.g. value 030C gives L3 Z12.
                hexValueP1 = eventValue.substring(0, 2);
                hexValueP2 = eventValue.substring(2, 4);
                integerValueP1 = Integer.parseInt(hexValueP1, 16);
                integerValueP2 = Integer.parseInt(hexValueP2, 16);
                readableEventValue = "L" + integerValueP1 + " Z" + integerValueP2;
                break;

            //Power ON with PowerMode
            case "01": {
                hexValueP1 = eventValue.substring(0, 2);
                hexValueP2 = eventValue.substring(2, 4);
                int powerValueP1 = Integer.parseInt(hexValueP1, 16);
                int powerValueP2 = Integer.parseInt(hexValueP2, 16);

                // Byte one picks the supply, byte two the percentage, e.g. "0264" gives "DC 100%"
                // and "0464", an unknown supply, gives "100%".
                switch (powerValueP1) {
                    case 1:
                        readableEventValue = "Battery ";
                        break;
                    case 2:
                        readableEventValue = "DC ";
                        break;
                    case 3:
                        readableEventValue = "PoE ";
                        break;
                    default:
                        readableEventValue = "";
                        break;
                }
                readableEventValue += powerValueP2 + "%";
                break;
            }

            //Power Off with battery level
            case "02":
                // Only the second byte is used, e.g. 0050 gives 80%.
                hexValueP2 = eventValue.substring(2, 4);
                int percentageValue = Integer.parseInt(hexValueP2, 16);
                readableEventValue = percentageValue + "%";
                break;

            //Power Mode
            case "03":
                hexValueP1 = eventValue.substring(0, 2);
                // The first byte is compared as upper-cased text rather than parsed, so b0 and B0
                // both give Charge-only on PoE.
                switch (hexValueP1.trim().toUpperCase()) {
                    case "10":
                        readableEventValue = "Battery";
                        break;
                    case "30":
                        readableEventValue = "PoE";
                        break;
                    case "50":
                        readableEventValue = "DC";
                        break;
                    case "B0":
                        readableEventValue = "Charge-only on PoE";
                        break;
                    case "D0":
                        readableEventValue = "Charge-only on DC";
                        break;
                    default:
                        break;
                }
                break;

            //Sensitivity Change
            case "04":
                // Codes 04, 05 and 06 share this decoding: the second byte as decimal after "to ",
                // e.g. 000A gives to 10.
                hexValueP2 = eventValue.substring(2, 4);
                int sensitivityL2 = Integer.parseInt(hexValueP2, 16);
                readableEventValue = "to " + sensitivityL2;
                break;

            //Loudness Change
            case "05":
                hexValueP2 = eventValue.substring(2, 4);
                int soundL2 = Integer.parseInt(hexValueP2, 16);
                readableEventValue = "to " + soundL2;
                break;

            //Beacon Change
            case "06":
                hexValueP2 = eventValue.substring(2, 4);
                int ledL2 = Integer.parseInt(hexValueP2, 16);
                readableEventValue = "to " + ledL2;
                break;

            //Pin unlock
            case "07":
                hexValueP1 = eventValue.substring(0, 2);
                int pinUnlock = Integer.parseInt(hexValueP1, 16);
                // First byte 0 gives False, 1 gives Master and 2 or more gives Operator, e.g. 0300
                // gives Operator.
                if (pinUnlock >= 2) {
                    readableEventValue = "Operator";
                } else if (pinUnlock == 1) {
                    readableEventValue = "Master";
                }else{
                    readableEventValue = "False";
                }
                break;

            //Pin new
                      case "08":
                hexValueP1 = eventValue.substring(0, 2);
                int pinModeEnabled = Integer.parseInt(hexValueP1, 16);
                // Same thresholds as PIN unlock except that 0 also gives Master, so this code
                // never yields False.
                if (pinModeEnabled >= 2) {
                    readableEventValue = "Operator";
                } else if (pinModeEnabled <= 1) {
                    readableEventValue = "Master";
                }
                break;

            //Pin Change
            case "09":
                hexValueP1 = eventValue.substring(0, 2);
                int pinChanged = Integer.parseInt(hexValueP1, 16);
                // Any nonzero first byte counts as True; codes 0A, 10 and 15 use the same zero or
                // nonzero test with their own words.
                if (pinChanged >= 1) {
                    readableEventValue = "True";
                } else {
                    readableEventValue = "False";
                }
                break;

            //Screen Auto
            case "0A":
                hexValueP1 = eventValue.substring(0, 2);
                int screenDim = Integer.parseInt(hexValueP1, 16);
                if (screenDim >= 1) {
                    readableEventValue = "On";
                } else {
                    readableEventValue = "Off";
                }
                break;

            //Battery warning
            case "0B":
                hexValueP2 = eventValue.substring(2, 4);
                int batWarnL2 = Integer.parseInt(hexValueP2, 16);
                // Unlike codes 04 to 06, this text starts with a space, and generateLogMessage
                // adds another, so 0014 ends the line with two spaces then to 20.
                readableEventValue = " to " + batWarnL2;
                break;

            //Battery critical
            case "0C":
                hexValueP2 = eventValue.substring(2, 4);
                int batCritL2 = Integer.parseInt(hexValueP2, 16);
                readableEventValue = " to " + batCritL2;
                break;

            //New Mode
            case "0D": {
                hexValueP1 = eventValue.substring(0, 2);
                int modeInt = Integer.parseInt(hexValueP1, 16);
                String mode = "";
                // Mode bytes 0 to 2 are named; any other byte leaves the value empty.
                switch (modeInt) {
                    case 0:
                        mode = "STD";
                        break;
                    case 1:
                        mode = "T2S";
                        break;
                    case 2:
                        mode = "FW";
                        break;
                    default:
                        break;
                }
                readableEventValue = mode;
                break;
            }

            //Time / Date Changed
            case "0E":
                // No value is decoded, so the line ends with the name and a trailing space; code
                // 14 behaves the same way.
                readableEventValue = "";
                break;

            //Calibration
            case "0F":
                hexValueP1 = eventValue.substring(0, 2);
                int status = Integer.parseInt(hexValueP1, 16);
                // Only status bytes 1 to 6 are named.
                switch (status) {
                    case 1:
                        readableEventValue = "Start";
                        break;

                    case 2:
                        readableEventValue = "Cancel";
                        break;

                    case 3:
                        readableEventValue = "In progress";
                        break;

                    case 4:
                        readableEventValue = "Testing";
                        break;

                    case 5:
                        readableEventValue = "Success";
                        break;

                    case 6:
                        readableEventValue = "Fail";
                        break;

                    default:
                        break;
                }
                break;

            //Ethernet
            case "10":
                hexValueP1 = eventValue.substring(0, 2);
                int integerValue = Integer.parseInt(hexValueP1, 16);
                if (integerValue >= 1) {
                    readableEventValue = "Connected";
                } else {
                    readableEventValue = "Lost";
                }
                break;

            //Language
            case "11":
                hexValueP1 = eventValue.substring(0, 2);
                int langValue = Integer.parseInt(hexValueP1, 16);

                // Language bytes 0 to 6 are named.
                switch (langValue) {
                    case 0:
                        readableEventValue = "English";
                        break;
                    case 1:
                        readableEventValue = "German";
                        break;
                    case 2:
                        readableEventValue = "Italian";
                        break;
                    case 3:
                        readableEventValue = "Polish";
                        break;
                    case 4:
                        readableEventValue = "Slovakian";
                        break;
                    case 5:
                        readableEventValue = "Russian";
                        break;
                    case 6:
                        readableEventValue = "Spanish";
                        break;
                    default:
                        break;
                }
                break;

            //New Profile
            case "13":
                hexValueP1 = eventValue.substring(0, 2);
                hexValueP2 = eventValue.substring(2, 4);
                int profileInt = Integer.parseInt(hexValueP1, 16);
                String profile = "";
                // Profile bytes compare in decimal, so 16 and 32 match hex 10 and 20; other bytes
                // echo both raw pairs, e.g. 4005 gives Unknown (40,05).
                switch (profileInt) {
                    case 0:
                        profile = "STD";
                        break;

                    case 16:
                        profile = "FLR";
                        break;

                    case 32:
                        profile = "BG";
                        break;

                    default:
                        profile = "Unknown (" + hexValueP1 + "," + hexValueP2 + ")";
                }
                readableEventValue = profile;
                break;
            //Person Detected
            case "14":
                readableEventValue = "";
                break;
            //Detection
            case "15":
                hexValueP1 = eventValue.substring(0, 2);
                int type = Integer.parseInt(hexValueP1, 16);
                if (type >= 1) {
                    readableEventValue = "Enabled";
                } else {
                    readableEventValue = "Disabled";
                }
                break;
            // FreeWay Sensitivity
            case "16":
                hexValueP2 = eventValue.substring(2, 4);
                int fwsensitivityL2 = Integer.parseInt(hexValueP2, 16);
                String sensitivityName = "Unknown";
                // Only second bytes 1, 7 and 10 have names, e.g. 0007 gives to Medium while 0005
                // gives to Unknown.
                switch (fwsensitivityL2) {
                    case 1:
                        sensitivityName = "Low";
                        break;
                    case 7:
                        sensitivityName = "Medium";
                        break;
                    case 10:
                        sensitivityName = "High";
                        break;
                    default:
                        sensitivityName = "Unknown";
                }
                readableEventValue = "to " + sensitivityName;
                break;
            // Sensitivity Calibration
            case "17":
                hexValueP1 = eventValue.substring(0, 2);
                hexValueP2 = eventValue.substring(2, 4);
                int state = Integer.parseInt(hexValueP1, 16);
                // Only state 4 reads the second byte, e.g. 0408 gives Recommended 8; other states
                // ignore it.
                switch (state) {
                    case 1:
                        readableEventValue = "Started";
                        break;

                    case 2:
                        readableEventValue = "Cancelled";
                        break;

                    case 3:
                        readableEventValue = "In progress";
                        break;

                    case 4:
                        int new_sensitivity = Integer.parseInt(hexValueP2, 16);
                        readableEventValue = "Recommended " + new_sensitivity;
                        break;

                    default:
                        readableEventValue = "Unknown";
                        break;
                }
                break;
            //People Count Calibration
            case "18":
                hexValueP1 = eventValue.substring(0, 2);
                int ppl_count_state = Integer.parseInt(hexValueP1, 16);
                // Only states 1 and 2 are named; anything else gives Unknown.
                switch (ppl_count_state) {
                    case 1:
                        readableEventValue = "Started";
                        break;
                    case 2:
                        readableEventValue = "Paused";
                        break;
                    default:
                        readableEventValue = "Unknown";
                        break;
                }
                break;
            //People Count Value
            case "19":
                // Reads all four hex digits as one 16-bit count, e.g. 01F4 gives 500.
                hexValueP1 = eventValue.substring(0, 4);
                int count = Integer.parseInt(hexValueP1, 16);
                readableEventValue = Integer.toString(count);
                break;
            default:
                // Unlisted codes echo the trimmed code, matching the fallback in processEventName.
                readableEventValue = eventType.trim();
                break;
        }
        return readableEventValue;
    }

    //Converts 2 digit hex event code to its corresponding event name
    private static String processEventName(String eventType) {
        String readableEventName;

        switch (eventType.trim()) {
            case "00":
                readableEventName = "Alert";
                break;

            case "01":
                readableEventName = "Power On";
                break;
            case "02":
                readableEventName = "Power Off";
                break;
            case "03":
                readableEventName = "Power mode";
                break;
            case "04":
                readableEventName = "Sensor";
                break;

            case "05":
                readableEventName = "Sound";
                break;
            case "06":
                readableEventName = "Beacon";
                break;
            //PIN unlock
            case "07":
                readableEventName = "PIN unlock";
                break;

            //PIN new
            case "08":
                readableEventName = "PIN new";
                break;

            //PIN change
            case "09":
                readableEventName = "PIN";
                break;

            case "0A":
                readableEventName = "Screen auto";
                break;

            case "0B":
                readableEventName = "Battery warning";
                break;
            case "0C":
                readableEventName = "Battery critical";
                break;

            case "0D":
                readableEventName = "New mode";
                break;

            case "0E":
                readableEventName = "Time / Date changed";
                break;

            case "0F":
                readableEventName = "Calibration";
                break;

            case "10":
                readableEventName = "Ethernet";
                break;

            case "11":
                readableEventName = "Language";
                break;

            case "13":
                readableEventName = "New profile";
                break;
            //Person detected
            case "14":
                readableEventName = "Person Detected";
                break;
            //Detection
            case "15":
                readableEventName = "Detection";
                break;
            //Freeway sensitivity
            case "16":
                readableEventName = "Freeway sensitivity";
                break;
            case "17":
                readableEventName = "Environment Score";
                break;
            case "18":
                readableEventName = "People Count";
                break;
            case "19":
                readableEventName = "People Count Stopped At";
                break;

            default:
                readableEventName = eventType.trim();
                break;
        }

        return readableEventName;
    }

    //Generates verbose log message from parameter event
    public static String generateLogMessage(Events event, String separator) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(LogExporter.ISO8601);
        // Formatting in UTC makes the printed time independent of the machine's time zone.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        long epochSeconds = event.getTimestamp().intValue();
        // The timestamp is in epoch seconds; the long multiply turns it into the milliseconds Date
        // expects, e.g. 90 becomes 90000 and prints as 00:01:30 on the epoch day.
        Date date = new Date(epochSeconds * 1000L);
        String formattedDate = simpleDateFormat.format(date);
        String logMessage = formattedDate + separator;

        String eventName = processEventName(event.getEventType());
        logMessage += eventName;

        // The space is fixed regardless of the separator, so the name and value always stay
        // together in one column.
        logMessage += " ";

        logMessage += processEventValue(event.getEventType(), event.getEventValue());

        return logMessage;
    }
}
