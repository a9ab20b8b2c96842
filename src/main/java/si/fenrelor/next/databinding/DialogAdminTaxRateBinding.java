/*
 * Binds the tax rate dialog layout: inflate builds the view tree, and bind looks up the name
 * input, the preset spinner and the rate input by id, in that order, before wrapping them with the
 * ScrollView root. A lookup that returns null ends the search and raises a NullPointerException
 * naming that view's resource id.
 */
package si.fenrelor.next.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;

import si.fenrelor.next.R;

public final class DialogAdminTaxRateBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextInputEditText nameInput;

  @NonNull
  public final Spinner presetSpinner;

  @NonNull
  public final TextInputEditText rateInput;

  private DialogAdminTaxRateBinding(@NonNull ScrollView rootView,
      @NonNull TextInputEditText nameInput, @NonNull Spinner presetSpinner,
      @NonNull TextInputEditText rateInput) {
    this.rootView = rootView;
    this.nameInput = nameInput;
    this.presetSpinner = presetSpinner;
    this.rateInput = rateInput;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAdminTaxRateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAdminTaxRateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can supply layout params; attaching happens
    // through addView below, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_admin_tax_rate, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAdminTaxRateBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view id so a missing view can be reported by name.
    int id;
    // If nameInput is present but presetSpinner is not, the break leaves id at R.id.presetSpinner,
    // and rateInput is never looked up.
    missingId: {
      id = R.id.nameInput;
      TextInputEditText nameInput = ViewBindings.findChildViewById(rootView, id);
      if (nameInput == null) {
        break missingId;
      }

      id = R.id.presetSpinner;
      Spinner presetSpinner = ViewBindings.findChildViewById(rootView, id);
      if (presetSpinner == null) {
        break missingId;
      }

      id = R.id.rateInput;
      TextInputEditText rateInput = ViewBindings.findChildViewById(rootView, id);
      if (rateInput == null) {
        break missingId;
      }

      // The cast assumes the layout's top view is a ScrollView; any other root type throws
      // ClassCastException here.
      return new DialogAdminTaxRateBinding((ScrollView) rootView, nameInput, presetSpinner,
          rateInput);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
