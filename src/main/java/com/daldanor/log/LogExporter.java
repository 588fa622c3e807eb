/*
 * Runs as a JavaFX background task that exports one device's stored events for a range of whole
 * days to CSV, PDF or both, in an Export folder under the working directory. call reads the MAC,
 * dates and format from the listener, turns the dates into day-start and day-end bounds and the
 * format text into two flags, then hands off to write. write resolves the MAC to a pole, loads its
 * events by pole id and writes each chosen file, sending status text and progress through the same
 * listener. call ends with onComplete, also when no MAC is set.
 */
package com.daldanor.log;

import com.itextpdf.text.DocumentException;
import com.daldanor.dao.Events;
import com.daldanor.dao.Pole;
import com.daldanor.dao.manager.EventDAOManager;
import com.daldanor.dao.manager.PoleDAOManager;
import com.daldanor.util.Format;

import java.awt.Desktop;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javafx.concurrent.Task;

public class LogExporter extends Task<Void> {

    public static final String ISO8601 = "yyyy-MM-dd HH:mm:ss";
    /**
     * Same layout as ISO8601 but with hyphens in the time, so the timestamp can sit inside a file
     * name.
     */
    public static final String ISO8601_FILE = "yyyy-MM-dd HH-mm-ss";
    private static final String EXPORT_DIR = "Export";
    public final ExportListener listener;

    public LogExporter(ExportListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void call() {
        String mac = listener.getMac();
        if (mac != null) {
            mac = Format.deformatMac(mac);

            // Appending 00:00:00 and 23:59:59 to the picked dates makes both end days count in
            // full; if either text fails to parse, createDate yields null.
            Date from = createDate(listener.getExportFrom().getValue() + " 00:00:00");
            Date to = createDate(listener.getExportTo().getValue() + " 23:59:59");
            boolean csv = false;
            boolean pdf = false;
            // Any other format text leaves both flags false, so write still reports completion but
            // creates no file.
            switch (listener.getFormat()) {
                case "CSV":
                    csv = true;
                    break;
                case "PDF":
                    pdf = true;
                    break;
                case "CSV and PDF":
                    csv = true;
                    pdf = true;
                    break;
            }

            write(from, to, mac, csv, pdf);
        }
        listener.onComplete();
        return null;
    }

    private void write(Date fromDate, Date toDate, String mac, boolean csv, boolean pdf) {
        Pole pole = PoleDAOManager.getInstance().getPoleByMacAddress(mac);
        List<Events> events = EventDAOManager.getInstance().getEventsBetweenDates(pole.getId(), fromDate, toDate);
        String timestamp = new SimpleDateFormat(ISO8601_FILE).format(new Date(System.currentTimeMillis()));
        // Base name is the bare MAC, a space and the current time; the extensions are added per
        // format below.
        String fileName = mac + " " + timestamp;
        File directory = getExportDir();

        if (events.size() > 0) {
            // When the folder is missing and cannot be made, nothing is written and no status
            // message is sent.
            if (directory != null && directory.exists()) {
                String filePath = directory.getPath() + File.separator + fileName;

                listener.onUpdate("Exporting " + events.size() + " records...");
                listener.onStart();
                try {
                    // Waits two seconds after onStart before writing; an interrupt here is caught
                    // below and reported as a failure.
                    Thread.sleep(2000);
                    // PDF is written before CSV and each drives progress from 0 to 1 on its own,
                    // so with both formats the bar fills twice.
                    if (pdf) {
                        listener.onUpdate(fileName + ".pdf");
                        PDFWriter.writePDF(filePath + ".pdf", mac, events, fromDate, toDate,listener);
                    }
                    if (csv) {
                        listener.onUpdate(fileName + ".csv");
                        writeCSV(filePath + ".csv", mac, events);
                    }
                    listener.onUpdate("Export complete: " + events.size() + " records");
                } catch (DocumentException | IOException | InterruptedException e) {
                    e.printStackTrace();
                    listener.onUpdate("Something went wrong!");
                }
            }
        } else {
            listener.onUpdate("No records found in range");
        }
    }


    /**
     * Writes a MAC line, a blank line and a Time,Event header, then one comma-separated row per
     * event; progress is rows written over the total as a double, e.g. 4 events report 0.25, 0.5,
     * 0.75 and 1.0.
     */
    public void writeCSV(String fileName, String mac, List<Events> events) throws IOException {
        double total = events.size();
        long written = 0L;
        BufferedWriter writer = new BufferedWriter(new FileWriter(fileName));
        try {
            writer.write("MAC address," + Format.formatMac(mac) + "\n\nTime,Event\n");
            for (Events event : events) {
                writer.write(LogFormatter.generateLogMessage(event, ",") + "\n");
                listener.onProgress(++written / total);
            }
        } finally {
            writer.close();
        }
    }

    /**
     * Gets today's date in the default time zone by formatting the current time as dd-MM-yyyy and
     * parsing it back.
     */
    public static LocalDate NOW_LOCAL_DATE() {
        String date = new SimpleDateFormat("dd-MM-yyyy").format(Calendar.getInstance().getTime());
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd-MM-yyyy");
        return LocalDate.parse(date, formatter);
    }


    private static Date createDate(String date) {
        try {
            return new SimpleDateFormat(ISO8601).parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void open() {
        try {
            Desktop.getDesktop().open(getExportDir());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Relative Export folder, created on first use; returns null only when creating it fails.
     */
    private static File getExportDir() {
        File dir = new File(EXPORT_DIR);
        if (Files.notExists(Paths.get(dir.getName()))) {
            if (!dir.mkdir()) {
                return null;
            }
        }
        return dir;
    }
}
