package zennoren.cursorr.network.models;

/**
 * This phone as the PC sees it, sent as JSON with the permission request.
 */
public class ClientInfo {
    private String deviceName;

    public ClientInfo(String deviceName) {
        this.deviceName = deviceName;
    }
}
