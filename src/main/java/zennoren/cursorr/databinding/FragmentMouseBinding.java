/*
 * Gives typed access to the fragment_mouse layout, whose ConstraintLayout root holds image
 * buttons, three touch buttons and a Touchpad view. inflate creates the tree, and bind resolves
 * every child by ID before the constructor runs, so each public field is set once and is never
 * null. rootLayout is not looked up: it is the root view itself, so it and getRoot return the same
 * object. A lookup that finds nothing ends bind with a NullPointerException naming the first
 * missing ID.
 */
package zennoren.cursorr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import zennoren.cursorr.R;
import zennoren.cursorr.controls.Touchpad;

/**
 * A view binding class for the fragment_mouse.xml layout.
 * <p>
 * This class allows for direct access to the views and their properties in the XML layout.
 */
public final class FragmentMouseBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageButton buttonBack;

    @NonNull
    public final ImageButton buttonMode;

    @NonNull
    public final ImageButton buttonSettings;

    @NonNull
    public final Button buttonTouchLeft;

    @NonNull
    public final Button buttonTouchMiddle;

    @NonNull
    public final Button buttonTouchRight;

    @NonNull
    public final ConstraintLayout rootLayout;

    /**
     * Touchpad comes from zennoren.cursorr.controls, so the view under the touchpad ID must be
     * that class for the cast in bind to succeed.
     */
    @NonNull
    public final Touchpad touchpad;

    /**
     * Private; bind is the only caller, after all lookups have succeeded.
     */
    private FragmentMouseBinding(@NonNull ConstraintLayout rootView,
            @NonNull ImageButton buttonBack, @NonNull ImageButton buttonMode,
            @NonNull ImageButton buttonSettings, @NonNull Button buttonTouchLeft,
            @NonNull Button buttonTouchMiddle, @NonNull Button buttonTouchRight,
            @NonNull ConstraintLayout rootLayout, @NonNull Touchpad touchpad) {
        this.rootView = rootView;
        this.buttonBack = buttonBack;
        this.buttonMode = buttonMode;
        this.buttonSettings = buttonSettings;
        this.buttonTouchLeft = buttonTouchLeft;
        this.buttonTouchMiddle = buttonTouchMiddle;
        this.buttonTouchRight = buttonTouchRight;
        this.rootLayout = rootLayout;
        this.touchpad = touchpad;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentMouseBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and no attachment.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentMouseBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // With attachToParent false the parent only supplies layout parameters. addView attaches
        // afterwards and needs a non-null parent.
        View root = inflater.inflate(R.layout.fragment_mouse, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentMouseBinding bind(@NonNull View rootView) {
        int id;
        // Lookups run in a fixed order, and id is updated before each one, so a break reports the
        // earliest missing view. With button_mode and touchpad both absent, the message names
        // button_mode.
        missingId: {
            id = R.id.button_back;
            ImageButton buttonBack = (ImageButton) rootView.findViewById(id);
            if (buttonBack == null) {
                break missingId;
            }

            id = R.id.button_mode;
            ImageButton buttonMode = (ImageButton) rootView.findViewById(id);
            if (buttonMode == null) {
                break missingId;
            }

            id = R.id.button_settings;
            ImageButton buttonSettings = (ImageButton) rootView.findViewById(id);
            if (buttonSettings == null) {
                break missingId;
            }

            id = R.id.button_touch_left;
            Button buttonTouchLeft = (Button) rootView.findViewById(id);
            if (buttonTouchLeft == null) {
                break missingId;
            }

            id = R.id.button_touch_middle;
            Button buttonTouchMiddle = (Button) rootView.findViewById(id);
            if (buttonTouchMiddle == null) {
                break missingId;
            }

            id = R.id.button_touch_right;
            Button buttonTouchRight = (Button) rootView.findViewById(id);
            if (buttonTouchRight == null) {
                break missingId;
            }

            // rootLayout needs no lookup because the root doubles as this field, so it can never
            // be missing. The cast still throws ClassCastException if the root is not a
            // ConstraintLayout.
            ConstraintLayout rootLayout = (ConstraintLayout) rootView;

            id = R.id.touchpad;
            Touchpad touchpad = (Touchpad) rootView.findViewById(id);
            if (touchpad == null) {
                break missingId;
            }

            return new FragmentMouseBinding((ConstraintLayout) rootView, buttonBack, buttonMode,
                    buttonSettings, buttonTouchLeft, buttonTouchMiddle, buttonTouchRight,
                    rootLayout, touchpad);
        }
        // getResourceName turns the stored numeric ID into its full resource name for the
        // exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
