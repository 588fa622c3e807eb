/*
 * Writes the exported events into an A4 PDF, one event per line in 8-point Courier, and reports
 * progress per event. writePDF registers a page-event handler that draws, at the start of each
 * page, a top line with the MAC and date range, a second line with the report title and print
 * date, and a page number at the bottom. The 90-point top margin leaves room above the text area
 * for the two header lines placed 30 and 10 points above it. getPrintedMessagePadding supplies the
 * gap between title and print date.
 */
package com.daldanor.log;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfWriter;
import com.daldanor.dao.Events;
import com.daldanor.util.Format;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

public class PDFWriter {

    /**
     * Starts from a fixed run of spaces and trims 1 to 7 of them by the month of the given date,
     * e.g. September drops 7 and January 4; May, which has no case, and a null date keep the full
     * run.
     */
    private static String getPrintedMessagePadding(Date printed) {
        String returnValue = "                                                          ";
        if (printed != null) {
            // The month is taken in the system default zone, the same zone the unzoned
            // SimpleDateFormat uses for the printed date.
            LocalDate localDate = printed.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            int month = localDate.getMonthValue();


            switch (month) {

                case 12:
                    returnValue = returnValue.substring(0, returnValue.length() - 5);
                    break;

                case 11:
                    returnValue = returnValue.substring(0, returnValue.length() - 5);
                    break;


                case 10:
                    returnValue = returnValue.substring(0, returnValue.length() - 4);
                    break;


                case 9:
                    returnValue = returnValue.substring(0, returnValue.length() - 7);
                    break;


                case 8:
                    returnValue = returnValue.substring(0, returnValue.length() - 3);
                    break;


                case 6:
                    returnValue = returnValue.substring(0, returnValue.length() - 1);
                    break;


                case 7:
                    returnValue = returnValue.substring(0, returnValue.length() - 1);
                    break;


                case 4:
                    returnValue = returnValue.substring(0, returnValue.length() - 2);
                    break;


                case 3:
                    returnValue = returnValue.substring(0, returnValue.length() - 2);
                    break;


                case 2:
                    returnValue = returnValue.substring(0, returnValue.length() - 5);
                    break;


                case 1:
                    returnValue = returnValue.substring(0, returnValue.length() - 4);
                    break;

                default:
                    break;
            }
        }
        return returnValue;
    }


    public static void writePDF(String fileName, final String mac, List<Events> events, final Date dateFrom, final Date dateTo, ExportListener listener) throws IOException, DocumentException {
        Date printedDate = new Date();
        // Left, right and bottom margins are 36 points; the top margin is 90 points to hold the
        // header lines.
        Document document = new Document(PageSize.A4, 36, 36, 90, 36);
        PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(fileName));
        // The local class reads mac, dateFrom, dateTo and printedDate from the enclosing method,
        // so these must stay effectively final.
        class MyHeader extends PdfPageEventHelper {
            public void onStartPage(PdfWriter writer, Document document) {

                Font ffont = new Font(Font.FontFamily.HELVETICA, 12, Font.NORMAL);

                String headerMessage = "MAC address = " + Format.formatMac(mac) + "                    From " + new SimpleDateFormat("dd MMM yyyy").format(dateFrom) + " to " + new SimpleDateFormat("dd MMM yyyy").format(dateTo);
                Paragraph p = new Paragraph(headerMessage);
                PdfContentByte cb = writer.getDirectContent();

                // The x value is the middle of the text area, e.g. on A4 with 36-point margins
                // (559 - 36) / 2 + 36 = 297.5, the page centre; y sits 30 points above the text
                // area.
                ColumnText.showTextAligned(cb, Element.ALIGN_CENTER,
                        p, (document.right() - document.left()) / 2 + document.leftMargin(),
                        document.top() + 30, 0);

                // Formatted again from the current time on each page, while the padding above uses
                // the printedDate taken once at the start.
                String printedTime1 = new SimpleDateFormat("dd MMM yyyy").format(new Date(System.currentTimeMillis()));
                String headerMessage2 = "Event log audit report" + getPrintedMessagePadding(printedDate) +
                        "Printed on " + printedTime1;
                Paragraph header = new Paragraph(headerMessage2, ffont);

                Paragraph footer = new Paragraph("Page " + document.getPageNumber(), ffont);


                ColumnText.showTextAligned(cb, Element.ALIGN_CENTER,
                        header, (document.right() - document.left()) / 2 + document.leftMargin(),
                        document.top() + 10, 0);

                // The footer goes 10 points below the bottom of the text area, e.g. 36 - 10 = 26
                // points from the page bottom.
                ColumnText.showTextAligned(cb, Element.ALIGN_CENTER,
                        footer, (document.right() - document.left()) / 2 + document.leftMargin(),
                        document.bottom() - 10, 0);
            }
        }
        // Registered before open() so the start of the first page also gets its header and footer.
        writer.setPageEvent(new MyHeader());
        try {
            document.open();

            Font csvHeaderFont = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 8, BaseColor.BLACK);
            Font font = FontFactory.getFont(FontFactory.COURIER, 8,
                    BaseColor.BLACK);
            // A one-space paragraph in bold 8-point starts the body before the first event.
            Paragraph p = new Paragraph("");
            Chunk spacer = new Chunk(" ", csvHeaderFont);
            p.add(spacer);
            document.add(p);
            int eventCount = 0;
            double total = events.size();
            long written = 0L;
            for (Events event : events) {
                // Each event is preceded by a line break, so every event starts on a line of its
                // own after the spacer.
                document.add(Chunk.NEWLINE);
                Chunk chunk = new Chunk(LogFormatter.generateLogMessage(event, " "), font);
                document.add(chunk);
                // After every 36 events, two blank lines and a spacer line are inserted and the
                // count restarts; this follows the event count, not the actual page breaks.
                if (++eventCount == 36) {
                    document.add(Chunk.NEWLINE);
                    document.add(Chunk.NEWLINE);
                    Chunk header = new Chunk(" ", csvHeaderFont);
                    document.add(header);
                    document.add(Chunk.NEWLINE);
                    eventCount = 0;
                }
                // Progress is events written over the total as a double, the same fraction the CSV
                // export reports.
                listener.onProgress(++written / total);
            }
        } finally {
            // Closing the document also flushes and closes the output file, after an error too.
            document.close();
        }
    }
}
