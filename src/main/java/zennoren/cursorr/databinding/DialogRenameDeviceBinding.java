/*
 * Wraps the dialog_rename_device layout, whose root is a LinearLayout, and exposes its single
 * EditText as nameInput. inflate creates the layout and hands it to bind, which resolves that
 * field before construction.
 */
package zennoren.cursorr.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import zennoren.cursorr.R;

/**
 * A view binding class for the dialog_rename_device.xml layout.
 * <p>
 * This class allows for direct access to the views and their properties in the XML layout.
 */
public final class DialogRenameDeviceBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final EditText nameInput;

    private DialogRenameDeviceBinding(@NonNull LinearLayout rootView, @NonNull EditText nameInput) {
        this.rootView = rootView;
        this.nameInput = nameInput;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogRenameDeviceBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogRenameDeviceBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only supplies layout parameters here, and addView does the attaching, so it
        // needs a non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.dialog_rename_device, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogRenameDeviceBinding bind(@NonNull View rootView) {
        // findViewById searches the root and its descendants. If no view carries name_input, bind
        // fetches the resource name for a NullPointerException message instead of building a
        // binding.
        EditText nameInput = (EditText) rootView.findViewById(R.id.name_input);
        if (nameInput == null) {
            String missingId =
                    rootView.getResources().getResourceName(R.id.name_input);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }

        // Casting the root throws ClassCastException if bind is given a view that is not a
        // LinearLayout.
        return new DialogRenameDeviceBinding((LinearLayout) rootView, nameInput);
    }
}
