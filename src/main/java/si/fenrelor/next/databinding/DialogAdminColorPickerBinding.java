/*
 * Binds the three views of the admin color picker dialog layout to typed final fields. Either
 * inflate overload inflates the layout and passes its root to bind. bind can also be called on a
 * root inflated elsewhere, and it is the only route to the private constructor. It throws rather
 * than return a binding with a missing view.
 */
package si.fenrelor.next.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;

import si.fenrelor.next.R;

public final class DialogAdminColorPickerBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final View colorPreview;

  @NonNull
  public final TextInputEditText hexInput;

  @NonNull
  public final GridLayout presetGrid;

  private DialogAdminColorPickerBinding(@NonNull ScrollView rootView, @NonNull View colorPreview,
      @NonNull TextInputEditText hexInput, @NonNull GridLayout presetGrid) {
    this.rootView = rootView;
    this.colorPreview = colorPreview;
    this.hexInput = hexInput;
    this.presetGrid = presetGrid;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAdminColorPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAdminColorPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent only lets the inflater derive layout parameters; attaching happens in the
    // addView below, so parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_admin_color_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAdminColorPickerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.colorPreview;
      View colorPreview = ViewBindings.findChildViewById(rootView, id);
      if (colorPreview == null) {
        break missingId;
      }

      id = R.id.hexInput;
      TextInputEditText hexInput = ViewBindings.findChildViewById(rootView, id);
      if (hexInput == null) {
        break missingId;
      }

      id = R.id.presetGrid;
      GridLayout presetGrid = ViewBindings.findChildViewById(rootView, id);
      if (presetGrid == null) {
        break missingId;
      }

      // The root is cast to ScrollView only after all three lookups succeed; a root of another
      // type fails here with ClassCastException.
      return new DialogAdminColorPickerBinding((ScrollView) rootView, colorPreview, hexInput,
          presetGrid);
    }
    // Example: with colorPreview and hexInput found but presetGrid absent, id still holds
    // R.id.presetGrid here, so the message names that view's resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
