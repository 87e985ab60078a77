/*
 * Holds typed references to the views of the dialog_ok_premium layout, which are reached either by
 * inflating the layout through inflate or by wrapping an already inflated tree through bind. Both
 * inflate overloads end in bind. bind looks up each child by its ID and builds an instance only
 * when all four are found, so a constructed binding never holds a null view.
 */
package zennoren.cursorr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import zennoren.cursorr.R;

/**
 * A view binding class for the dialog_ok_premium.xml layout.
 * <p>
 * This class allows for direct access to the views and their properties in the XML layout.
 */
public final class DialogOkPremiumBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final ImageView imgSuccess;

    @NonNull
    public final TextView premiumDescription2;

    @NonNull
    public final TextView premiumDescription3;

    @NonNull
    public final View space;

    /**
     * Private, so instances come only from bind after every lookup has succeeded.
     */
    private DialogOkPremiumBinding(@NonNull RelativeLayout rootView, @NonNull ImageView imgSuccess,
            @NonNull TextView premiumDescription2, @NonNull TextView premiumDescription3,
            @NonNull View space) {
        this.rootView = rootView;
        this.imgSuccess = imgSuccess;
        this.premiumDescription2 = premiumDescription2;
        this.premiumDescription3 = premiumDescription3;
        this.space = space;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogOkPremiumBinding inflate(@NonNull LayoutInflater inflater) {
        // A null parent and false mean the root gets no layout parameters from a parent and is
        // left unattached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogOkPremiumBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // With false here the parent only supplies layout parameters, and the addView below does
        // the attaching, so parent must be non-null whenever attachToParent is true.
        View root = inflater.inflate(R.layout.dialog_ok_premium, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogOkPremiumBinding bind(@NonNull View rootView) {
        int id;
        // id is reassigned before every lookup, so a break leaves it holding the first missing ID
        // in this order; for example, img_success is reported ahead of premium_description2.
        missingId: {
            id = R.id.img_success;
            ImageView imgSuccess = (ImageView) rootView.findViewById(id);
            if (imgSuccess == null) {
                break missingId;
            }

            id = R.id.premium_description2;
            TextView premiumDescription2 = (TextView) rootView.findViewById(id);
            if (premiumDescription2 == null) {
                break missingId;
            }

            id = R.id.premium_description3;
            TextView premiumDescription3 = (TextView) rootView.findViewById(id);
            if (premiumDescription3 == null) {
                break missingId;
            }

            id = R.id.space;
            View space = rootView.findViewById(id);
            if (space == null) {
                break missingId;
            }

            // The root cast throws ClassCastException unless the view passed to bind is a
            // RelativeLayout.
            return new DialogOkPremiumBinding((RelativeLayout) rootView, imgSuccess,
                    premiumDescription2, premiumDescription3, space);
        }
        // getResourceName turns the stored numeric ID into its full resource name for the
        // exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
