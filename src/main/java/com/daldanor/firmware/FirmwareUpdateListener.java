/*
 * Callbacks through which updaters report messages, progress, completion and failure;
 * FirmwareBundleUpdater wraps one to chain its steps.
 */
package com.daldanor.firmware;

import com.daldanor.server.Versions;

import io.swagger.client.ApiException;

public interface FirmwareUpdateListener {
    void onCheckConnection() throws ApiException;
    void onAction(String action);
    void onProgress(double progress);
    void onComplete(String firmware);
    void onFailure();
    void onServerStatus(boolean isUp);
    void onSetVersions(Versions serverVersion, String smsVersion, String ultraVersion);
}
