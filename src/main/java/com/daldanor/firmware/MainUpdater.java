/*
 * Updates the main board. fw_name, chosen in prepareUpdate, decides whether the board is first
 * restarted into its updater image and later switched back to the application image, so
 * prepareUpdate must run before finaliseUpdate.
 */
package com.daldanor.firmware;

import io.swagger.client.ApiException;
import io.swagger.client.api.DefaultApi;
import io.swagger.client.model.UpdateBlock;

import java.util.HashMap;

public class MainUpdater extends FirmwareUpdater {
    private final HashMap<String, String> fw_name_map = new HashMap<>();
    private String fw_name;

    public MainUpdater(String fw, DefaultApi api, FirmwareFile file, FirmwareUpdateListener listener) {
        super(fw, api, file, listener);

        fw_name_map.put(FW_MAIN_APP, "Application");
        fw_name_map.put(FW_MAIN_UPDATER, "Updater");
    }

    @Override
    public void prepareUpdate(String firmware, int totalBytes) throws ApiException {
        fw_name = fw_name_map.get(firmware);
        // For the application image the board is set to run "Updater" and restarted before the
        // update begins; the updater image is written without this restart.
        if (fw_name.equals("Application")) {
            api.putBootRunImageMain("Updater");
            reboot();
        }
        api.putUpdateBeginMain(fw_name, totalBytes);
    }

    @Override
    protected void sendPacket(UpdateBlock packet) throws ApiException {
        api.putUpdateSendPacketMain(packet);
    }

    @Override
    public void finaliseUpdate() throws ApiException {
        // The base class restarts the board after this call, so the board comes back up running
        // "Application".
        if (fw_name.equals("Application")) {
            api.putBootRunImageMain("Application");
        }
    }
}
