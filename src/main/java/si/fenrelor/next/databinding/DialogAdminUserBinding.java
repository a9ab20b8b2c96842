/*
 * Gives typed access to the user editing dialog: seven text inputs (code, first and last name,
 * email, phone, PIN, tax number) and three check boxes (active, admin, manage items). inflate
 * creates the layout and delegates to bind. bind finds all ten views by id in a fixed order and
 * only then calls the private constructor, so a constructed binding never has a null field. The
 * object keeps these references and the ScrollView root and has no other state.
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

public final class DialogAdminUserBinding implements ViewBinding {
  /**
   * Returned by getRoot; this is the view a caller places in a dialog or container. bind requires
   * it to be a ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final CheckBox activeCheck;

  @NonNull
  public final CheckBox adminCheck;

  @NonNull
  public final TextInputEditText codeInput;

  @NonNull
  public final TextInputEditText emailInput;

  @NonNull
  public final TextInputEditText firstNameInput;

  @NonNull
  public final TextInputEditText lastNameInput;

  @NonNull
  public final CheckBox manageItemsCheck;

  @NonNull
  public final TextInputEditText phoneInput;

  @NonNull
  public final TextInputEditText pinInput;

  @NonNull
  public final TextInputEditText taxNumberInput;

  /**
   * Called only from bind, after each of its ten lookups has returned a view.
   */
  private DialogAdminUserBinding(@NonNull ScrollView rootView, @NonNull CheckBox activeCheck,
      @NonNull CheckBox adminCheck, @NonNull TextInputEditText codeInput,
      @NonNull TextInputEditText emailInput, @NonNull TextInputEditText firstNameInput,
      @NonNull TextInputEditText lastNameInput, @NonNull CheckBox manageItemsCheck,
      @NonNull TextInputEditText phoneInput, @NonNull TextInputEditText pinInput,
      @NonNull TextInputEditText taxNumberInput) {
    this.rootView = rootView;
    this.activeCheck = activeCheck;
    this.adminCheck = adminCheck;
    this.codeInput = codeInput;
    this.emailInput = emailInput;
    this.firstNameInput = firstNameInput;
    this.lastNameInput = lastNameInput;
    this.manageItemsCheck = manageItemsCheck;
    this.phoneInput = phoneInput;
    this.pinInput = pinInput;
    this.taxNumberInput = taxNumberInput;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Convenience overload: no parent, so the root is neither attached nor given container layout
   * params.
   */
  @NonNull
  public static DialogAdminUserBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAdminUserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the inflater never adds the view itself; the optional
    // add below is the only attach step.
    View root = inflater.inflate(R.layout.dialog_admin_user, parent, false);
    // Requires a non-null parent when true, since addView is invoked on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAdminUserBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view id so a missing view can be reported by name.
    int id;
    // Checks run in a fixed order and stop at the first view not found, so a layout lacking both
    // adminCheck and pinInput reports only adminCheck.
    missingId: {
      id = R.id.activeCheck;
      CheckBox activeCheck = ViewBindings.findChildViewById(rootView, id);
      if (activeCheck == null) {
        break missingId;
      }

      id = R.id.adminCheck;
      CheckBox adminCheck = ViewBindings.findChildViewById(rootView, id);
      if (adminCheck == null) {
        break missingId;
      }

      id = R.id.codeInput;
      TextInputEditText codeInput = ViewBindings.findChildViewById(rootView, id);
      if (codeInput == null) {
        break missingId;
      }

      id = R.id.emailInput;
      TextInputEditText emailInput = ViewBindings.findChildViewById(rootView, id);
      if (emailInput == null) {
        break missingId;
      }

      id = R.id.firstNameInput;
      TextInputEditText firstNameInput = ViewBindings.findChildViewById(rootView, id);
      if (firstNameInput == null) {
        break missingId;
      }

      id = R.id.lastNameInput;
      TextInputEditText lastNameInput = ViewBindings.findChildViewById(rootView, id);
      if (lastNameInput == null) {
        break missingId;
      }

      id = R.id.manageItemsCheck;
      CheckBox manageItemsCheck = ViewBindings.findChildViewById(rootView, id);
      if (manageItemsCheck == null) {
        break missingId;
      }

      id = R.id.phoneInput;
      TextInputEditText phoneInput = ViewBindings.findChildViewById(rootView, id);
      if (phoneInput == null) {
        break missingId;
      }

      id = R.id.pinInput;
      TextInputEditText pinInput = ViewBindings.findChildViewById(rootView, id);
      if (pinInput == null) {
        break missingId;
      }

      id = R.id.taxNumberInput;
      TextInputEditText taxNumberInput = ViewBindings.findChildViewById(rootView, id);
      if (taxNumberInput == null) {
        break missingId;
      }

      // Every local passed here has been checked against null above; the ScrollView cast throws
      // ClassCastException if the layout root has another type.
      return new DialogAdminUserBinding((ScrollView) rootView, activeCheck, adminCheck, codeInput,
          emailInput, firstNameInput, lastNameInput, manageItemsCheck, phoneInput, pinInput,
          taxNumberInput);
    }
    // Uses the resource name rather than the numeric id, so the message reads like
    // package:id/emailInput when emailInput is the first view not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
