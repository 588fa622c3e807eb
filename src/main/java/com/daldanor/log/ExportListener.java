/*
 * Supplies an export's date range, MAC and format, and receives its status, progress and
 * completion callbacks.
 */
package com.daldanor.log;

import javafx.scene.control.DatePicker;

public interface ExportListener {

    DatePicker getExportFrom();
    DatePicker getExportTo();
    String getMac();

    String getFormat();

    void onStart();
    void onUpdate(String message);
    void onProgress(double progress);
    void onComplete();
}
