package zennoren.cursorr.network.models;

/**
 * A PC running the server program. The PC's broadcast reply is parsed into this class, and
 * favourites are stored as JSON of it.
 */
public class ServerInfo {
    private String serverInfo; // the shown name
    private String serverAddress;
    private boolean serverHasVersion;
    private int serverVersion;
    private boolean memorized; // true for favourites
    private transient boolean alive; // answered the last broadcast request; never stored

    public ServerInfo(String name) {
        serverInfo = name;
    }

    public String getAddress() {
        return serverAddress;
    }

    public void setServerAddress(String address) {
        serverAddress = address;
    }

    public String getServerInfo() {
        return serverInfo;
    }

    public void setServerInfo(String name) {
        serverInfo = name;
    }

    public boolean isAlive() {
        return alive;
    }

    public void setAlive(boolean alive) {
        this.alive = alive;
    }

    public boolean hasVersion() {
        return serverHasVersion;
    }

    public void setServerHasVersion(boolean hasVersion) {
        serverHasVersion = hasVersion;
    }

    public int getVersion() {
        return serverVersion;
    }

    public void setServerVersion(int version) {
        serverVersion = version;
    }

    public boolean isMemorized() {
        return memorized;
    }

    public void setMemorized(boolean memorized) {
        this.memorized = memorized;
    }
}
