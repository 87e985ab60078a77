package zennoren.cursorr.network.models;

import com.google.gson.Gson;

import zennoren.cursorr.mouse.representation.Quaternion;

/**
 * One message to the PC, sent as JSON. Its type tells the PC which of the other fields it holds.
 */
public class DataWrapper {
    private String type;
    private String data;
    private Integer x;
    private Integer y;
    private Float sensitivity;
    private Quaternion quaternion;
    private Boolean init;

    public DataWrapper(String type, String data) {
        this.type = type;
        this.data = data;
    }

    // A 2D mouse move
    public DataWrapper(int x, int y, float sensitivity) {
        this(x, y, sensitivity, false);
    }

    // A scroll when scroll is true, else a 2D mouse move
    public DataWrapper(int x, int y, float sensitivity, boolean scroll) {
        this.type = scroll ? "Scroll" : "Mouse_2D";
        this.x = x;
        this.y = y;
        this.sensitivity = sensitivity;
    }

    // A 3D mouse orientation; init marks the first one after the 3D mode started
    public DataWrapper(Quaternion quaternion, boolean init, float sensitivity) {
        this.type = "Mouse_3D";
        this.quaternion = quaternion;
        this.init = init;
        this.sensitivity = sensitivity;
    }

    public static String getGsonString(DataWrapper dataWrapper) {
        return new Gson().toJson(dataWrapper);
    }
}
