/*
 * Reacts to a cloud settings fetch by asking the main handler for at most one follow-up: device
 * admin first, then block-when-disconnected. Handler flags and manager settings decide which one;
 * cache-in-progress and failure do nothing.
 */
package com.velrino.CloudConnector;

class CloudSettingsHandler {
    final MainHandler handler;

    CloudSettingsHandler(MainHandler handler) {
        this.handler = handler;
    }

    public void onCloudSettingsFetched(FetchStatus status) {
        switch (status) {
            case SUCCESS:
            case CACHE_DONE:
                // Because of the else-if, a call that requests device admin never also applies
                // block-when-disconnected.
                if (!MainHandler.deviceAdminActivated && this.handler.appManager.isDeviceAdmin()) {
                    this.handler.requestDeviceAdmin();
                    return;
                } else if (!MainHandler.cloudSettingsApplied && this.handler.appManager.isBlockWhenDisconnected()) {
                    this.handler.applyBlockWhenDisconnected();
                    return;
                } else {
                    return;
                }
            case CACHE_IN_PROGRESS:
            case FAIL:
                return;
            default:
                Logger.error("cloud-debug: MainHandler::onCloudSettingsFetched - unknown status = " + status);
                return;
        }
    }
}
