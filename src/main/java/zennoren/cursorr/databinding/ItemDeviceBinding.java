/*
 * Gives typed access to the views of one item_device row under its RelativeLayout root. inflate
 * builds the row, and bind looks up its six children by ID in a fixed order. bind constructs the
 * binding only when all six are found, so the public fields are never null. The first missing ID
 * ends bind with a NullPointerException carrying that view's resource name.
 */
package zennoren.cursorr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import zennoren.cursorr.R;

/**
 * A view binding class for the item_device.xml layout.
 * <p>
 * This class allows for direct access to the views and their properties in the XML layout.
 */
public final class ItemDeviceBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final RelativeLayout badgeStatus;

    @NonNull
    public final TextView code;

    @NonNull
    public final ImageView connectIcon;

    @NonNull
    public final RelativeLayout image;

    @NonNull
    public final ImageButton moreButton;

    @NonNull
    public final TextView subtitle;

    /**
     * Private; instances come only from bind after every lookup has succeeded.
     */
    private ItemDeviceBinding(@NonNull RelativeLayout rootView,
            @NonNull RelativeLayout badgeStatus, @NonNull TextView code,
            @NonNull ImageView connectIcon, @NonNull RelativeLayout image,
            @NonNull ImageButton moreButton, @NonNull TextView subtitle) {
        this.rootView = rootView;
        this.badgeStatus = badgeStatus;
        this.code = code;
        this.connectIcon = connectIcon;
        this.image = image;
        this.moreButton = moreButton;
        this.subtitle = subtitle;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent and leaves the row detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // With false the parent supplies layout parameters without attaching. The addView below
        // attaches, so a null parent with attachToParent true throws NullPointerException.
        View root = inflater.inflate(R.layout.item_device, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemDeviceBinding bind(@NonNull View rootView) {
        int id;
        // Each ID is stored in id before its lookup, so a break leaves the first missing one. If
        // code and subtitle are both absent, the message names code.
        missingId: {
            id = R.id.badge_status;
            RelativeLayout badgeStatus = (RelativeLayout) rootView.findViewById(id);
            if (badgeStatus == null) {
                break missingId;
            }

            id = R.id.code;
            TextView code = (TextView) rootView.findViewById(id);
            if (code == null) {
                break missingId;
            }

            id = R.id.connectIcon;
            // The cast throws ClassCastException when a view with this ID exists but is anything
            // other than an ImageView; every lookup here casts the same way.
            ImageView connectIcon = (ImageView) rootView.findViewById(id);
            if (connectIcon == null) {
                break missingId;
            }

            id = R.id.image;
            RelativeLayout image = (RelativeLayout) rootView.findViewById(id);
            if (image == null) {
                break missingId;
            }

            id = R.id.more_button;
            ImageButton moreButton = (ImageButton) rootView.findViewById(id);
            if (moreButton == null) {
                break missingId;
            }

            id = R.id.subtitle;
            TextView subtitle = (TextView) rootView.findViewById(id);
            if (subtitle == null) {
                break missingId;
            }

            // This cast requires the bound root to be a RelativeLayout.
            return new ItemDeviceBinding((RelativeLayout) rootView, badgeStatus, code, connectIcon,
                    image, moreButton, subtitle);
        }
        // Reached only by a break; getResourceName converts the stored ID into its full resource
        // name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
