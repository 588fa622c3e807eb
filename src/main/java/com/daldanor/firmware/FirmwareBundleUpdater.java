/*
 * Runs a full system update as a chain of steps: the main application, then the GUI application,
 * then the GUI assets, each flashed by its own updater on a new daemon thread. call() shows start
 * messages and runs the first step. Each later step starts when the running updater reports
 * completion through bundleUpdateListener, which calls next() on that updater's thread. The
 * firmware field names the step in progress and timeEstimate the minutes shown for it; next()
 * advances both only after selectFile has started the step. A step whose file is missing or built
 * for other hardware reports failure and starts no updater, so the chain stops there.
 */
package com.daldanor.firmware;

import com.daldanor.server.CloudAPI;
import com.daldanor.server.Versions;

import io.swagger.client.ApiException;
import io.swagger.client.api.DefaultApi;

import java.io.File;
import java.util.Arrays;

import javafx.concurrent.Task;

public class FirmwareBundleUpdater extends Task<Void> {
    private final DefaultApi api;
    private final String poleHw;
    private final CloudAPI serverInterface;
    private final FirmwareUpdateListener listener;
    private FirmwareUpdateListener bundleUpdateListener;

    private String bundle;
    /**
     * Name of the step to run next. It also picks the processor id and the updater class, and it
     * becomes "Full system" once every step has been started.
     */
    private String firmware;
    private final String poleMainVer;
    private FirmwareFile fwFile;
    /**
     * Minutes announced for a step. The value set in one branch of next() is shown by the
     * following step, e.g. 2 for the GUI application, while the first step uses the 1 set in the
     * constructor.
     */
    private int timeEstimate;

    public FirmwareBundleUpdater(
            String poleHw,
            String poleMainVer,
            DefaultApi api,
            FirmwareUpdateListener listener,
            String serverVersion
    ) {
        this.poleHw = poleHw;
        this.poleMainVer = poleMainVer;
        this.api = api;
        this.listener = listener;
        bundle = serverVersion;
        firmware = FirmwareUpdater.FW_MAIN_APP;
        timeEstimate = 1;

        serverInterface = new CloudAPI(listener);

        createBundleUpdateListener();
    }

    void createBundleUpdateListener() {
        // Passes progress, messages and failures through to listener, but turns each step's
        // completion into a call to next(). It drops server status and version callbacks, so the
        // outer listener sees one completion for the whole bundle.
        bundleUpdateListener = new FirmwareUpdateListener() {
            @Override public void onCheckConnection() throws ApiException {
                listener.onCheckConnection();
            }
            @Override public void onAction(String action) {
                listener.onAction(action);
            }
            @Override public void onProgress(double progress) {
                listener.onProgress(progress);
            }
            @Override public void onComplete(String firmware) {
                next();
            }
            @Override public void onFailure() {
                listener.onFailure();
            }
            @Override public void onServerStatus(boolean isUp) {}
            @Override public void onSetVersions(Versions serverVersion, String smsVersion, String ultraVersion) {}
        };
    }

    private void next() {
        System.out.println("Initiating update for " + firmware);
        // Each case starts the current step and only then moves firmware on, because selectFile
        // and update read firmware for the step being started. On that step's completion next()
        // lands in the following case. After GUI assets, the default reports completion of "Full
        // system" and passes " (up-to-date)" as the ultra version.
        switch (firmware) {
            case FirmwareUpdater.FW_MAIN_APP:
                selectFile("main", 0);
                firmware = FirmwareUpdater.FW_GUI_APP;
                timeEstimate = 2;
                break;
            case FirmwareUpdater.FW_GUI_APP:
                selectFile("gui", 0);
                firmware = FirmwareUpdater.FW_GUI_ASSETS;
                timeEstimate = 15;
                break;
            case FirmwareUpdater.FW_GUI_ASSETS:
                // GUI assets are the second file, in name order, of the same directory that holds
                // the GUI application.
                selectFile("gui", 1);
                firmware = "Full system";
                break;
            default:
                listener.onComplete(firmware);
                listener.onSetVersions(null, null, " (up-to-date)");
                break;
        }
    }

    /**
     * The path is relative to the working directory, for example Daldanor-Ultra-<bundle>/gui/001
     * for a GUI step on hardware "437". fileIndex picks an entry of that directory's listing, in
     * name order.
     */
    private void selectFile(String board, int fileIndex) {
        // For hardware "194", for example, the main step looks in main/437 and the GUI steps in
        // gui/002.
        final String boardId = FirmwareFile.getProcessorId(poleHw, firmware);
        final File dir = new File("Daldanor-Ultra-" + bundle + File.separator + board + File.separator + boardId);
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
        }
        // A missing directory, or one without the file at fileIndex, gives a null file, which
        // isIncorrect rejects.
        fwFile = new FirmwareFile(files != null && fileIndex < files.length ? files[fileIndex] : null);
        System.out.println("Checking within the dir - " + dir);

        // Compares the hardware id stored in the file's header with boardId; on a mismatch the
        // step fails and nothing is sent.
        if (fwFile.isIncorrect(boardId)) {
            listener.onAction("Unable to update, invalid hardware for chosen firmware.");
            listener.onFailure();
            listener.onProgress(0);
            return;
        }

        String fwVersion = fwFile.getVersion();
        System.out.println("Firmware file " + firmware + " is version " + fwVersion);
        System.out.println("Pole main is version " + poleMainVer);

        // The chunks must be loaded before the updater starts, since its call() reads them at
        // once.
        fwFile.load();
        // Blocks this thread for about six seconds while the step message is shown.
        updateMessage();
        update();
    }

    private void update() {
        FirmwareUpdater firmwareUpdater;

        if (firmware.equals(FirmwareUpdater.FW_MAIN_APP)) {
            // The main application goes to MainUpdater; both GUI steps go to SlaveUpdater, which
            // erases and writes a slave processor.
            firmwareUpdater = new MainUpdater(firmware, api, fwFile, bundleUpdateListener);
        } else {
            firmwareUpdater = new SlaveUpdater(firmware, api, fwFile, bundleUpdateListener);
        }

        // A daemon thread, so a running update does not keep the JVM alive on exit.
        Thread thread = new Thread(firmwareUpdater, "fw-updater-thread");
        thread.setDaemon(true);
        thread.start();
    }

    private void sleep(long seconds) {
        try {
            Thread.sleep(seconds * 1000);
        } catch (InterruptedException e) {
            // An interrupt only ends the sleep early; the interrupt flag is left cleared.
            e.printStackTrace();
        }
    }

    private void updateMessage() {
        sleep(1);
        listener.onProgress(-1);
        listener.onAction("Updating " + firmware + ". This takes about " + timeEstimate + " minute(s).");
        sleep(5);
    }

    @Override
    protected Void call() {
        // Ten seconds of messages run before the first step. call() returns once the main step's
        // updater thread has started, not when the bundle ends.
        listener.onAction("Starting full system update. Please do not disconnect!");
        sleep(5);
        listener.onAction("This takes about 20 minutes in total. Please wait...");
        sleep(5);

        next();

        return null;
    }
}
