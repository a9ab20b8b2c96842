/*
 * Holds typed references to the five widgets of the dialog_admin_payment_method layout: two check
 * boxes and three text inputs inside a ScrollView root. inflate builds the tree, and bind resolves
 * activeCheck, cashCheck, codeInput, nameInput and sortOrderInput in that order. It throws on the
 * first absent id and otherwise builds the instance through the private constructor.
 */
package si.fenrelor.next.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;

import si.fenrelor.next.R;

public final class DialogAdminPaymentMethodBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final CheckBox activeCheck;

  @NonNull
  public final CheckBox cashCheck;

  @NonNull
  public final TextInputEditText codeInput;

  @NonNull
  public final TextInputEditText nameInput;

  @NonNull
  public final TextInputEditText sortOrderInput;

  private DialogAdminPaymentMethodBinding(@NonNull ScrollView rootView,
      @NonNull CheckBox activeCheck, @NonNull CheckBox cashCheck, @NonNull TextInputEditText codeInput,
      @NonNull TextInputEditText nameInput, @NonNull TextInputEditText sortOrderInput) {
    this.rootView = rootView;
    this.activeCheck = activeCheck;
    this.cashCheck = cashCheck;
    this.codeInput = codeInput;
    this.nameInput = nameInput;
    this.sortOrderInput = sortOrderInput;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAdminPaymentMethodBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates without attaching so that bind gets the layout root, then adds it to parent if
   * attachToParent is set, which then requires a non-null parent.
   */
  @NonNull
  public static DialogAdminPaymentMethodBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_admin_payment_method, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * If codeInput were missing, both check box lookups pass, id keeps R.id.codeInput, and the
   * message carries its resource name; nameInput and sortOrderInput are then never looked up.
   */
  @NonNull
  public static DialogAdminPaymentMethodBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.activeCheck;
      CheckBox activeCheck = ViewBindings.findChildViewById(rootView, id);
      if (activeCheck == null) {
        break missingId;
      }

      id = R.id.cashCheck;
      CheckBox cashCheck = ViewBindings.findChildViewById(rootView, id);
      if (cashCheck == null) {
        break missingId;
      }

      id = R.id.codeInput;
      TextInputEditText codeInput = ViewBindings.findChildViewById(rootView, id);
      if (codeInput == null) {
        break missingId;
      }

      id = R.id.nameInput;
      TextInputEditText nameInput = ViewBindings.findChildViewById(rootView, id);
      if (nameInput == null) {
        break missingId;
      }

      id = R.id.sortOrderInput;
      TextInputEditText sortOrderInput = ViewBindings.findChildViewById(rootView, id);
      if (sortOrderInput == null) {
        break missingId;
      }

      // The cast runs only after all five lookups have succeeded and throws ClassCastException if
      // the layout root is not a ScrollView.
      return new DialogAdminPaymentMethodBinding((ScrollView) rootView, activeCheck, cashCheck,
          codeInput, nameInput, sortOrderInput);
    }
    // Turns the id of the first missing view into its full resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
