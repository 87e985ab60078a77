package zennoren.cursorr.interfaces;

/**
 * Receives the outcome of a connection to a PC; ClientIOThread calls it from its own thread.
 */
public interface IClientIOChanged {
    void onDeviceConnected();

    void onDeviceDisconnected();

    void onDeviceRefused();
}
