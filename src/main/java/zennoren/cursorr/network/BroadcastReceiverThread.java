/*
 * Finds servers on the local network by repeatedly sending a UDP broadcast request and collecting
 * their JSON replies. run() opens a socket on the listen port, then loops while the shared
 * NetworkManager.sBroadcastAlive flag stays true. Every BROADCAST_TIMEOUT ms it hands the servers
 * gathered since the last request to the connection fragment on the UI thread, then sends a new
 * request and waits for replies. stopBroadcast clears that flag, so the loop ends once the current
 * receive returns or times out. setContext lets a new activity and fragment receive later results.
 */
package zennoren.cursorr.network;

import android.app.Activity;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import zennoren.cursorr.fragments.ConnectionFragment;
import zennoren.cursorr.network.models.ServerInfo;
import zennoren.cursorr.utils.PreferenceUtil;

public class BroadcastReceiverThread implements Runnable {
    private WifiManager.MulticastLock mLock;
    private DatagramSocket mSocket;

    /**
     * Replies gathered since the last request; run adds to it and updateDetectedServers empties it
     * before each new request.
     */
    private ArrayList<ServerInfo> mDiscoveredServers;
    private ConnectionFragment mConnectionFragment;
    private Activity mActivity;

    private InetAddress mBroadcastAddress;
    private static final int BROADCAST_SEND_PORT = 1236;
    private static final int BROADCAST_LISTEN_PORT = 1235;
    /**
     * Used both as the socket receive timeout and as the minimum gap between two requests, in
     * milliseconds.
     */
    private static final int BROADCAST_TIMEOUT = 2500;
    /**
     * Starts at 0 so the first pass of the loop sends a request at once.
     */
    private long lastBroadcastRequest = 0;

    private String TAG = "DEBUG_BROADCAST";

    public BroadcastReceiverThread(Activity activity, ConnectionFragment connectionFragment, WifiManager.MulticastLock lock) {
        mActivity = activity;
        mLock = lock;
        mSocket = null;
        mDiscoveredServers = new ArrayList<>();
        mConnectionFragment = connectionFragment;
    }

    public void setContext(Activity activity, ConnectionFragment connectionFragment) {
        mActivity = activity;
        mConnectionFragment = connectionFragment;
    }

    public void stopBroadcast() { NetworkManager.sBroadcastAlive = false; }

    @Override
    public void run() {
        try {
            mLock.acquire();
            if (mSocket == null) {
                // If any setup step throws, sBroadcastAlive is not set here, so the loop below
                // runs only if the flag was already true.
                mSocket = new DatagramSocket(BROADCAST_LISTEN_PORT);
                mSocket.setSoTimeout(BROADCAST_TIMEOUT);
                mSocket.setBroadcast(true);
                mBroadcastAddress = InetAddress.getByName(PreferenceUtil.getInstance(mActivity).getBroadcastAddress());
                NetworkManager.sBroadcastAlive = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.v(TAG, "Broadcast STARTED (" + NetworkManager.sBroadcastAlive + ")");
        while (mSocket != null && NetworkManager.sBroadcastAlive) {
            try {
                // Example: a reply arrives 1000 ms after a request, so the next pass skips sending
                // and only receives; a new request goes out once 2500 ms have passed since the
                // last one.
                if (System.currentTimeMillis() - lastBroadcastRequest >= BROADCAST_TIMEOUT) {
                    // Also with no replies, so that PCs that went silent are marked or dropped
                    updateDetectedServers();

                    String broadcastReqStr = "Cursorr:BroadcastRequest";
                    DatagramPacket packetRequest = new DatagramPacket(broadcastReqStr.getBytes(), broadcastReqStr.getBytes().length, mBroadcastAddress, BROADCAST_SEND_PORT);
                    mSocket.send(packetRequest);
                    Log.v(TAG, "Broadcast request after: " + (System.currentTimeMillis() - lastBroadcastRequest) + "ms");
                    lastBroadcastRequest = System.currentTimeMillis();
                }

                // The lock is released after every received packet, so it has to be taken again
                // before each wait.
                if(!mLock.isHeld())
                    mLock.acquire();

                byte[] recvBuf = new byte[600];
                DatagramPacket packetReceive = new DatagramPacket(recvBuf, recvBuf.length);
                mSocket.receive(packetReceive);

                mLock.release();

                // The whole 600-byte buffer is decoded, trailing zero bytes included, and cut
                // after the first '}'. The reply must therefore be a flat JSON object. With no
                // '}', indexOf gives -1 and the text is empty.
                String dataString = new String(packetReceive.getData());
                int lastIndex = dataString.indexOf("}");
                String fixedInfo = dataString.substring(0, lastIndex + 1);

                Gson gson = new Gson();
                ServerInfo serverInfo = gson.fromJson(fixedInfo, ServerInfo.class);
                if (serverInfo == null)
                    continue; // no closing brace: nothing to read
                // For an address without a host name, toString gives "/a.b.c.d"; the substring
                // drops the slash.
                String ipAddress = packetReceive.getAddress().toString().substring(1);
                serverInfo.setServerAddress(ipAddress);
                serverInfo.setAlive(true);
                Log.v(TAG, "Received (from: " + ipAddress + "): " + fixedInfo);
                // Several replies from one server within a single interval are all kept.
                mDiscoveredServers.add(serverInfo);
            } catch (SocketTimeoutException ex) {
                Log.v(TAG, "Broadcast request TIMEOUT");
            } catch (IOException | JsonParseException e) {
                Log.v(TAG, "Broadcast socket exception: " + e);
            }
        }

        // A receive timeout, or a socket that could not be set up, leaves the lock held
        if (mLock.isHeld())
            mLock.release();

        if (mSocket != null) {
            mSocket.close();
        }
        Log.v(TAG, "Broadcast STOPPED");
    }

    /**
     * The fragment gets a copy, so clearing mDiscoveredServers does not empty the list it was
     * handed; the update itself runs on the UI thread.
     */
    public void updateDetectedServers() {
        ArrayList<ServerInfo> servers = new ArrayList<>(mDiscoveredServers);
        mDiscoveredServers.clear();
        mActivity.runOnUiThread(() -> mConnectionFragment.updateLocalDevices(servers, true));
    }
}
