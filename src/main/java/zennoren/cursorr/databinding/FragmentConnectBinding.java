/*
 * Gives typed access to the child views of the fragment_connect layout under its FrameLayout root.
 * inflate builds the view tree and passes it to bind. bind looks up each child in a fixed order
 * and constructs the binding only once all seven are found, so callers can use the public fields
 * without null checks. A missing view stops the lookup at the first gap and raises a
 * NullPointerException naming that view's resource.
 */
package zennoren.cursorr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import zennoren.cursorr.R;

/**
 * A view binding class for the fragment_connect.xml layout.
 * <p>
 * This class allows for direct access to the views and their properties in the XML layout.
 */
public final class FragmentConnectBinding implements ViewBinding {
    /**
     * Kept private and exposed only through getRoot, which returns it typed as FrameLayout.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final Button btnConnect;

    @NonNull
    public final ImageButton buttonInfo;

    @NonNull
    public final ImageButton buttonSettings;

    @NonNull
    public final ImageView deviceConn2;

    @NonNull
    public final TextView deviceStat;

    @NonNull
    public final LinearLayout dipdip;

    @NonNull
    public final ListView listView;

    /**
     * Private; bind calls it only once every argument has been found.
     */
    private FragmentConnectBinding(@NonNull FrameLayout rootView, @NonNull Button btnConnect,
            @NonNull ImageButton buttonInfo, @NonNull ImageButton buttonSettings,
            @NonNull ImageView deviceConn2, @NonNull TextView deviceStat,
            @NonNull LinearLayout dipdip, @NonNull ListView listView) {
        this.rootView = rootView;
        this.btnConnect = btnConnect;
        this.buttonInfo = buttonInfo;
        this.buttonSettings = buttonSettings;
        this.deviceConn2 = deviceConn2;
        this.deviceStat = deviceStat;
        this.dipdip = dipdip;
        this.listView = listView;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentConnectBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and no attachment, so the root gets no parent layout parameters.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentConnectBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // With false the parent supplies layout parameters without attaching. The addView below
        // attaches, so a null parent with attachToParent true throws NullPointerException.
        View root = inflater.inflate(R.layout.fragment_connect, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentConnectBinding bind(@NonNull View rootView) {
        int id;
        // Each step stores the ID before looking it up, so breaking out leaves id on the first
        // missing view. If both button_info and device_stat are absent, the message names
        // button_info.
        missingId: {
            id = R.id.btn_connect;
            // The cast throws ClassCastException if a view with this ID exists but is not a
            // Button; the same holds for each lookup below.
            Button btnConnect = (Button) rootView.findViewById(id);
            if (btnConnect == null) {
                break missingId;
            }

            id = R.id.button_info;
            ImageButton buttonInfo = (ImageButton) rootView.findViewById(id);
            if (buttonInfo == null) {
                break missingId;
            }

            id = R.id.button_settings;
            ImageButton buttonSettings = (ImageButton) rootView.findViewById(id);
            if (buttonSettings == null) {
                break missingId;
            }

            id = R.id.device_conn_2;
            ImageView deviceConn2 = (ImageView) rootView.findViewById(id);
            if (deviceConn2 == null) {
                break missingId;
            }

            id = R.id.device_stat;
            TextView deviceStat = (TextView) rootView.findViewById(id);
            if (deviceStat == null) {
                break missingId;
            }

            id = R.id.dipdip;
            LinearLayout dipdip = (LinearLayout) rootView.findViewById(id);
            if (dipdip == null) {
                break missingId;
            }

            id = R.id.listView;
            ListView listView = (ListView) rootView.findViewById(id);
            if (listView == null) {
                break missingId;
            }

            // This cast succeeds only if the root itself is a FrameLayout.
            return new FragmentConnectBinding((FrameLayout) rootView, btnConnect, buttonInfo,
                    buttonSettings, deviceConn2, deviceStat, dipdip, listView);
        }
        // Reached only through a break, with id holding the missing view's ID; getResourceName
        // turns it into the full resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
