/*
 * Binds the dialog_admin_category layout, under a ScrollView root: text inputs for code, name,
 * colour and sort order, a plain View (colorPreview) and a pick-colour button. inflate passes its
 * tree to bind, which looks up the six children in order. bind returns them together, or throws
 * naming the first one that is absent.
 */
package si.fenrelor.next.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import si.fenrelor.next.R;

public final class DialogAdminCategoryBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextInputEditText codeInput;

  @NonNull
  public final TextInputEditText colorInput;

  /**
   * Typed as plain View, so a child of any class with this ID satisfies the lookup.
   */
  @NonNull
  public final View colorPreview;

  @NonNull
  public final TextInputEditText nameInput;

  @NonNull
  public final MaterialButton pickColorButton;

  @NonNull
  public final TextInputEditText sortOrderInput;

  private DialogAdminCategoryBinding(@NonNull ScrollView rootView,
      @NonNull TextInputEditText codeInput, @NonNull TextInputEditText colorInput,
      @NonNull View colorPreview, @NonNull TextInputEditText nameInput,
      @NonNull MaterialButton pickColorButton, @NonNull TextInputEditText sortOrderInput) {
    this.rootView = rootView;
    this.codeInput = codeInput;
    this.colorInput = colorInput;
    this.colorPreview = colorPreview;
    this.nameInput = nameInput;
    this.pickColorButton = pickColorButton;
    this.sortOrderInput = sortOrderInput;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAdminCategoryBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent, so the root stays detached and gets no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAdminCategoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is deferred to addView, so the parent only supplies layout params during
    // inflation. The parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_admin_category, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAdminCategoryBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so after any break it identifies the view that was not found.
    missingId: {
      id = R.id.codeInput;
      TextInputEditText codeInput = ViewBindings.findChildViewById(rootView, id);
      if (codeInput == null) {
        break missingId;
      }

      id = R.id.colorInput;
      TextInputEditText colorInput = ViewBindings.findChildViewById(rootView, id);
      if (colorInput == null) {
        break missingId;
      }

      id = R.id.colorPreview;
      View colorPreview = ViewBindings.findChildViewById(rootView, id);
      if (colorPreview == null) {
        break missingId;
      }

      id = R.id.nameInput;
      TextInputEditText nameInput = ViewBindings.findChildViewById(rootView, id);
      if (nameInput == null) {
        break missingId;
      }

      id = R.id.pickColorButton;
      MaterialButton pickColorButton = ViewBindings.findChildViewById(rootView, id);
      if (pickColorButton == null) {
        break missingId;
      }

      id = R.id.sortOrderInput;
      TextInputEditText sortOrderInput = ViewBindings.findChildViewById(rootView, id);
      if (sortOrderInput == null) {
        break missingId;
      }

      // Reached only when all six lookups succeed; the cast throws ClassCastException if the root
      // is not a ScrollView.
      return new DialogAdminCategoryBinding((ScrollView) rootView, codeInput, colorInput,
          colorPreview, nameInput, pickColorButton, sortOrderInput);
    }
    // Example: for a layout without sortOrderInput, the five earlier lookups pass, id is left at
    // R.id.sortOrderInput, and the exception message carries its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
