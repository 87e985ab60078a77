/*
 * Runs one UDP session with a chosen server. run() resolves the server address, binds port 5394
 * with a 10 s timeout, then either connects directly for the fixed address or sends a permission
 * request and waits. receiveData acts on the text replies: "Allowed" starts NetworkService and
 * reports the connection, "Stop" and "Denied" end the session, and "Alive" keeps it open. Other
 * threads meanwhile call the send methods, which wrap input in a DataWrapper as JSON.
 * setClientIOListener has to be called before run, since the permission request,
 * startCommunication and stopCommunication use the client info, activity and listener it sets.
 */
package zennoren.cursorr.network;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import zennoren.cursorr.interfaces.IClientIOChanged;
import zennoren.cursorr.mouse.representation.Quaternion;
import zennoren.cursorr.network.models.ClientInfo;
import zennoren.cursorr.network.models.DataWrapper;
import zennoren.cursorr.network.models.ServerInfo;
import zennoren.cursorr.utils.PreferenceUtil;

public class ClientIOThread implements Runnable {
    private InetAddress mServerEndpoint;
    private ClientInfo mClientInfo;
    private ServerInfo mServerInfo;
    private DataWrapper mDataWrapper;
    private DatagramSocket mSocket;
    /**
     * The same port is bound locally and used as the destination on the server.
     */
    private int mSocketPort = 5394;
    private int mSocketTimeout = 10 * 1000;
    /**
     * Volatile so that a stopCommunication call from another thread is seen by the run loop.
     */
    private volatile boolean mStopFlag;

    private Activity mActivity;
    private ClientIOState mSocketState;
    private IClientIOChanged mListener;

    /**
     * Checked only when a receive times out. With the 10 s socket timeout and the last Alive at 0
     * s, the session ends at about 20 or 30 s.
     */
    private long mAliveTimeout = 20 * 1000;
    private long mLastAliveSignal = 0;

    private float mMouseSensitivity2d;
    private float mMouseSensitivity3d;
    private float mScrollSensitivity;
    private boolean mMouse3dInit;
    private boolean mListenerInit;

    public ClientIOThread(final ServerInfo serverInfo){
        mServerInfo = serverInfo;
        mSocketState = ClientIOState.UNDEFINED;
        mListenerInit = false;
    }

    public void setClientIOListener(Activity activity) {
        mActivity = activity;
        mListener = (IClientIOChanged) activity;
        // Preferences are read only on the first call; later calls only swap the activity and
        // listener, keeping sensitivities changed through the setters.
        if(!mListenerInit) {
            PreferenceUtil preferenceUtil = PreferenceUtil.getInstance(activity);
            mClientInfo = new ClientInfo(preferenceUtil.getDeviceName());
            mMouseSensitivity2d = preferenceUtil.get2dMouseSensitivity();
            mMouseSensitivity3d = preferenceUtil.get3dMouseSensitivity();
            mScrollSensitivity = preferenceUtil.getScrollSensitivity();
            // Marks the next 3D packet as the first one, so the server receives the current
            // sensitivity together with the initial flag.
            mMouse3dInit = true;
            mListenerInit = true;
        }
    }

    public void setMouseSensitivity(int type, float sensitivity){
        // Type 0 means 2D and any other value means 3D; a new 3D sensitivity flags the next 3D
        // packet as the first one again.
        if(type == 0) {
            mMouseSensitivity2d = sensitivity;
        } else {
            mMouseSensitivity3d = sensitivity;
            mMouse3dInit = true;
        }
    }

    public void setScrollSensitivity(float sensitivity) {
        mScrollSensitivity = sensitivity;
    }

    /**
     * Send failures are silently dropped.
     */
    public void sendToServer(String data) {
        try {
            mSocket.send(new DatagramPacket(data.getBytes(), data.getBytes().length, mServerEndpoint, mSocketPort));
        } catch (IOException ignored) {}
    }

    public void sendData(String type, String data) {
        mDataWrapper = new DataWrapper(type, data);
        sendToServer(DataWrapper.getGsonString(mDataWrapper));
    }

    public void sendScrollData(int directionX, int directionY) {
        mDataWrapper = new DataWrapper(directionX, directionY, mScrollSensitivity, true);
        sendToServer(DataWrapper.getGsonString(mDataWrapper));
    }

    public void send2dMouseData(int addSubX, int addSubY) {
        mDataWrapper = new DataWrapper(addSubX, addSubY, mMouseSensitivity2d);
        sendToServer(DataWrapper.getGsonString(mDataWrapper));
    }

    public void send3dMouseData(Quaternion quat) {
        mDataWrapper = new DataWrapper(quat, this.mMouse3dInit, mMouseSensitivity3d);
        sendToServer(DataWrapper.getGsonString(mDataWrapper));

        // Only the first 3D packet after setup, or after a 3D sensitivity change, carries the
        // flag.
        if(this.mMouse3dInit)
            this.mMouse3dInit = false;
    }

    public void sendStopSignal() {
        sendData("Stop", "");
    }

    public void close() throws IOException {
        if (mSocket != null)
            mSocket.close();
    }

    @Override
    public void run()  {
        try {
            mServerEndpoint = InetAddress.getByName(mServerInfo.getAddress());
            mSocket = new DatagramSocket(mSocketPort);
            mSocket.setSoTimeout(mSocketTimeout);

            // skip the permission request for this special address
            if(mServerInfo.getAddress().equals("1.2.3.4")) {
                mLastAliveSignal = System.currentTimeMillis();
                startCommunication();
            } else {
                askConnectionPermission();
            }
        } catch (SocketException | UnknownHostException e) {
            e.printStackTrace();
            // Reported as a PC that did not answer; this also ends the loop below
            mSocketState = ClientIOState.DISCONNECTED_BY_WAITING;
            stopCommunication();
        }

        // Runs until stopCommunication sets mStopFlag.
        while (!mStopFlag) {
            try {
                receiveData();
            } catch (SocketTimeoutException e){
                // In WAITING, mLastAliveSignal holds the time the permission request was sent, so
                // 20 s without any "Alive" counts as an unanswered request.
                if(System.currentTimeMillis() - mLastAliveSignal > mAliveTimeout) {
                    if(mSocketState.equals(ClientIOState.WAITING))
                        mSocketState = ClientIOState.DISCONNECTED_BY_WAITING;
                    else
                        mSocketState = ClientIOState.DISCONNECTED_BY_TIMEOUT;

                    stopCommunication();
                }
            } catch (IOException ignored) {}
        }
    }

    // Receive data from the host device
    private void receiveData() throws IOException {
        byte[] recvBuf = new byte[512];
        DatagramPacket receivedPacket = new DatagramPacket(recvBuf, recvBuf.length);
        // Without a socket, the packet has no sender address and is dropped by the check below.
        if (mSocket != null)
            mSocket.receive(receivedPacket);

        InetAddress senderAddress = receivedPacket.getAddress();
        if (senderAddress == null || !senderAddress.equals(mServerEndpoint))
            return;

        // Only the received length is copied, so the exact string comparisons below work without
        // any trailing bytes.
        byte[] data = new byte[receivedPacket.getLength()];
        System.arraycopy(receivedPacket.getData(), receivedPacket.getOffset(), data, 0, receivedPacket.getLength());
        String strData = new String(data);

        // Any other text is ignored. "Allowed" does not refresh mLastAliveSignal, so an "Alive"
        // must still come within 20 s of the request.
        switch (strData) {
            case "Stop": {
                mSocketState = ClientIOState.DISCONNECTED_BY_SERVER;
                stopCommunication();
                break;
            }
            case "Allowed": {
                startCommunication();
                break;
            }
            case "Denied": {
                mSocketState = ClientIOState.DISCONNECTED_BY_REFUSE;
                stopCommunication();
                break;
            }
            case "Alive": {
                mLastAliveSignal = System.currentTimeMillis();
                break;
            }
        }
    }

    // Ask for connection permission to the host device
    public void askConnectionPermission() {
        // The request is sent on a new thread; mLastAliveSignal is stamped after sending, which
        // starts the 20 s wait for a reply.
        new Thread(() -> {
            mSocketState = ClientIOState.WAITING;
            NetworkManager.sConnectionAlive = false;
            mDataWrapper = new DataWrapper("Permission", new Gson().toJson(mClientInfo));
            sendToServer(DataWrapper.getGsonString(mDataWrapper));
            mLastAliveSignal = System.currentTimeMillis();
        }).start();
    }

    public void setSocketState(ClientIOState clientIOState) {
        this.mSocketState = clientIOState;
    }

    // Performs setup operations for client/host communication
    private void startCommunication() {
        // Starts NetworkService with the server's info in the "Server" extra, and only then
        // reports the session as connected.
        Intent intent = new Intent(mActivity, NetworkService.class);
        intent.putExtra("Server", mServerInfo.getServerInfo());
        mActivity.startService(intent);
        mSocketState = ClientIOState.CONNECTED;
        NetworkManager.sConnectionAlive = true;
        mListener.onDeviceConnected();
    }

    // Performs setup operations for closing connection
    public void stopCommunication() {
        try {
            Log.e("DEBUG_", "STATE: " + mSocketState.toString());
            // Only a disconnection by the user notifies the server, and this has to happen before
            // the socket is closed.
            if(mSocketState.equals(ClientIOState.DISCONNECTED_BY_USER))
                sendStopSignal();

            // The flag is set before close so that the exception from a receive on the closed
            // socket ends the loop instead of retrying it.
            mStopFlag = true;
            NetworkManager.sConnectionAlive = false;
            close();
            // UNDEFINED, WAITING and CONNECTED notify no listener.
            switch(mSocketState) {
                case DISCONNECTED_BY_SERVER:
                case DISCONNECTED_BY_USER:
                case DISCONNECTED_BY_TIMEOUT:
                    mListener.onDeviceDisconnected();
                    break;

                case DISCONNECTED_BY_REFUSE:
                case DISCONNECTED_BY_WAITING:
                    mListener.onDeviceRefused();
                    break;

                default:
                    break;
            }
        } catch (IOException ignored) {}
    }
}
