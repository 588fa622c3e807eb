/*
 * Base for sending one firmware image to the device. call() takes the loaded chunks and runs the
 * subclass's prepareUpdate. It then sends each chunk as a numbered UpdateBlock through sendPacket,
 * and finishes with finaliseUpdate and a device restart, reporting each stage to the listener. The
 * constructor raises the shared API client's connect timeout to 10 seconds, and call() restores
 * the earlier value on each of its return paths. An API failure at any stage reports a message,
 * onFailure and zero progress, and ends the run.
 */
package com.daldanor.firmware;

import io.swagger.client.ApiException;
import io.swagger.client.api.DefaultApi;
import io.swagger.client.model.UpdateBlock;

import java.util.HashMap;
import java.util.List;

import javafx.concurrent.Task;

public abstract class FirmwareUpdater extends Task<Void> {
    public static final String FW_MAIN_APP = "Main App";
    public static final String FW_MAIN_UPDATER = "Main Updater";
    public static final String FW_GUI_APP = "GUI App";
    public static final String FW_GUI_ASSETS = "GUI Assets";
    public static final String FW_GUI_UPDATER = "GUI Updater";

    /**
     * Slave address for each firmware name, used in UpdateBlock.slave; both main board images use
     * 255. The map is static, and each constructor puts the same entries again.
     */
    public static final HashMap<String, Integer> slave_map = new HashMap<>();

    protected final String fw;
    protected final DefaultApi api;
    protected final FirmwareFile file;
    protected final FirmwareUpdateListener listener;

    private final int originalConnectTimeout;

    // Size of each firmware chunk sent in one update block
    public static final int UPDATE_BLOCK_SIZE = 512;

    public FirmwareUpdater(String fw, DefaultApi api, FirmwareFile file, FirmwareUpdateListener listener) {
        this.fw = fw;
        this.api = api;
        this.file = file;
        this.listener = listener;

        slave_map.put(FW_MAIN_APP, 255);
        slave_map.put(FW_MAIN_UPDATER, 255);
        slave_map.put(FW_GUI_APP, 5);
        slave_map.put(FW_GUI_ASSETS, 6);
        slave_map.put(FW_GUI_UPDATER, 7);

        // Saved before the change so that call() can put it back.
        originalConnectTimeout = api.getApiClient().getConnectTimeout();
        api.getApiClient().setConnectTimeout(10000);
    }

    public abstract void prepareUpdate(String firmware, int totalBytes) throws ApiException;
    protected abstract void sendPacket(UpdateBlock packet) throws ApiException;
    public abstract void finaliseUpdate() throws ApiException;

    /**
     * Shared restart: requests a software reset, waits about 30 seconds, then waits on
     * onCheckConnection, whose ApiException passes to the caller. MainUpdater also uses it inside
     * prepareUpdate.
     */
    protected void reboot() throws ApiException {
        listener.onAction("Restarting...");
        api.putSystemSoftwareReset(true);
        waitReboot();
        listener.onProgress(-1);
        listener.onAction("Re-establishing communication...");
        listener.onCheckConnection();
        listener.onAction("Re-connected.");
    }

    // Waits about 30 seconds (1000 steps of 30 ms), reporting progress. An interrupt ends the wait
    // and stays set for the caller.
    private void waitReboot() {
        for (int i = 1; i <= 1000; i++) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                return;
            }
            listener.onProgress((double) i / 1000);
        }
    }

    @Override
    protected Void call() {
        // FirmwareFile.load() must have run first, since getFwChunks returns null before that.
        final List<String> chunks = file.getFwChunks();
        final int blocks = chunks.size();
        // Counts the bytes of every chunk, two hex characters each. For example, 300 whole chunks
        // give 153,600 bytes, shown as 153 KB because it is divided by 1000.
        final int bytes = chunks.stream().mapToInt(chunk -> chunk.length() / 2).sum();
        // One block object is reused, with its index and payload overwritten for each chunk.
        final UpdateBlock updateBlock = new UpdateBlock().slave(slave_map.get(fw));

        System.out.println("Updating: " + fw);
        System.out.printf("Sending %d blocks", blocks);

        try {
            prepareUpdate(fw, bytes);
        } catch (ApiException e) {
            e.printStackTrace();
            listener.onAction("Unable to start update.");
            listener.onFailure();
            listener.onProgress(0);
            api.getApiClient().setConnectTimeout(originalConnectTimeout);
            return null;
        }

        listener.onAction(String.format("Sending update %s (%d KB)", fw, bytes / 1000));

        for (int i = 0; i < blocks; i++) {
            updateBlock.setIndex(i);
            updateBlock.setPayload(chunks.get(i));
            try {
                sendPacket(updateBlock);
            } catch (ApiException e) {
                e.printStackTrace();
                listener.onAction("Unable to send update.");
                listener.onFailure();
                listener.onProgress(0);
                api.getApiClient().setConnectTimeout(originalConnectTimeout);
                return null;
            }
            // Progress is the share of blocks sent, e.g. 1/300 after the first of 300 blocks.
            listener.onProgress((double) (i + 1) / blocks);
        }

        try {
            finaliseUpdate();

            reboot();

            // Reached only after the restart and reconnect succeed; in FirmwareBundleUpdater this
            // starts the next step.
            listener.onComplete(fw);
        } catch (ApiException e) {
            e.printStackTrace();
            listener.onAction("Unable to restart.");
            listener.onFailure();
            listener.onProgress(0);
        }

        api.getApiClient().setConnectTimeout(originalConnectTimeout);
        return null;
    }
}
