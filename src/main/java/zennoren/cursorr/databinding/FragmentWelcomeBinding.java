/*
 * Binds the fragment_welcome layout, whose root is a RelativeLayout holding an image, two text
 * views and a LinearLayout named uni. inflate produces the tree, and bind resolves each child in
 * order. bind builds the binding only when all children are found, and otherwise throws a
 * NullPointerException with the missing view's resource name. mainContent is the root itself, so
 * it and getRoot refer to the same view.
 */
package zennoren.cursorr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import zennoren.cursorr.R;

/**
 * A view binding class for the fragment_welcome.xml layout.
 * <p>
 * This class allows for direct access to the views and their properties in the XML layout.
 */
public final class FragmentWelcomeBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final ImageView imageView;

    @NonNull
    public final RelativeLayout mainContent;

    @NonNull
    public final TextView textView;

    @NonNull
    public final TextView textView2;

    @NonNull
    public final LinearLayout uni;

    /**
     * Private, so every instance goes through the checks in bind.
     */
    private FragmentWelcomeBinding(@NonNull RelativeLayout rootView,
            @NonNull ImageView imageView, @NonNull RelativeLayout mainContent,
            @NonNull TextView textView, @NonNull TextView textView2, @NonNull LinearLayout uni) {
        this.rootView = rootView;
        this.imageView = imageView;
        this.mainContent = mainContent;
        this.textView = textView;
        this.textView2 = textView2;
        this.uni = uni;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentWelcomeBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent, so the root receives no parent layout parameters and stays
        // detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentWelcomeBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent supplies layout parameters only. addView then attaches the root, which
        // requires a non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.fragment_welcome, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentWelcomeBinding bind(@NonNull View rootView) {
        int id;
        // id is written before each lookup, so the value left after a break is the first missing
        // ID, which the code after this block reports.
        missingId: {
            id = R.id.imageView;
            ImageView imageView = (ImageView) rootView.findViewById(id);
            if (imageView == null) {
                break missingId;
            }

            // mainContent needs no lookup and cannot be missing because it is the root. The cast
            // throws ClassCastException unless the root is a RelativeLayout.
            RelativeLayout mainContent = (RelativeLayout) rootView;

            id = R.id.textView;
            TextView textView = (TextView) rootView.findViewById(id);
            if (textView == null) {
                break missingId;
            }

            id = R.id.textView2;
            TextView textView2 = (TextView) rootView.findViewById(id);
            if (textView2 == null) {
                break missingId;
            }

            id = R.id.uni;
            LinearLayout uni = (LinearLayout) rootView.findViewById(id);
            if (uni == null) {
                break missingId;
            }

            return new FragmentWelcomeBinding((RelativeLayout) rootView, imageView, mainContent,
                    textView, textView2, uni);
        }
        // getResourceName converts the numeric ID to its full resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
