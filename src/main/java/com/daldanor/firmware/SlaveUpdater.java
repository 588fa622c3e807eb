/*
 * Updates a slave processor such as the GUI application or assets, addressed by its slave_map
 * number, e.g. 6 for the GUI assets.
 */
package com.daldanor.firmware;

import io.swagger.client.ApiException;
import io.swagger.client.api.DefaultApi;
import io.swagger.client.model.UpdateBlock;

public class SlaveUpdater extends FirmwareUpdater {

    public SlaveUpdater(String fw, DefaultApi api, FirmwareFile file, FirmwareUpdateListener listener) {
        super(fw, api, file, listener);
    }

    /**
     * Time allowed, in seconds, for the begin call to erase: 20 for the GUI application, 90 for
     * the GUI assets and 10 for any other name.
     */
    private int getExtendedReadTimeoutSeconds(String firmware) {
        switch (firmware) {
            case FW_GUI_APP: return 20;
            case FW_GUI_ASSETS: return 90;
            default: return 10;
        }
    }

    @Override
    public void prepareUpdate(String firmware, int totalBytes) throws ApiException {
        final int originalReadTimeout = api.getApiClient().getReadTimeout();
        final int readTimeout = getExtendedReadTimeoutSeconds(firmware);
        // Only the begin call, which erases, gets the longer read timeout. The finally block
        // restores the timeout even when the call fails, so packet sends use the usual value.
        api.getApiClient().setReadTimeout(readTimeout * 1000);
        listener.onAction("Erasing " + firmware + ". This may take up to " + readTimeout + " seconds. Please wait...");
        try {
            api.putUpdateBeginSlave(slave_map.get(firmware), totalBytes);
        } finally {
            api.getApiClient().setReadTimeout(originalReadTimeout);
        }
    }

    @Override
    protected void sendPacket(UpdateBlock packet) throws ApiException {
        api.putUpdateSendPacketSlave(packet);
    }

    @Override
    public void finaliseUpdate() {}
}
