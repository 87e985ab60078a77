package zennoren.cursorr.network;

import zennoren.cursorr.network.models.ServerInfo;

public class NetworkManager
{
    public static volatile boolean sBroadcastAlive = false; // tell broadcast listener thread to continue listening
    public static boolean sConnectionAlive = false; // know if the client/host connection is active

    public static ServerInfo sServerInfo; // server information

    public static BroadcastReceiverThread mBroadcastReceiverThread;
    public static ClientIOThread mClientIOThread;

}
