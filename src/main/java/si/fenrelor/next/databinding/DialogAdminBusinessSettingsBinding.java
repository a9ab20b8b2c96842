/*
 * Binds the dialog_admin_business_settings layout: eight text inputs for company, tax, premise,
 * device and supplier details, plus two spinners, all under a ScrollView root. inflate builds the
 * tree from the layout and hands it to bind, and bind also accepts a tree inflated elsewhere. bind
 * resolves the ten children one after another in the order written. It either returns a binding
 * holding all of them or throws naming the first one absent, so a returned binding never has a
 * null field.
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

/**
 * Instances come only from bind, through the private constructor, which stores the views exactly
 * as given.
 */
public final class DialogAdminBusinessSettingsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextInputEditText businessPremiseIdInput;

  @NonNull
  public final TextInputEditText companyAddressInput;

  @NonNull
  public final TextInputEditText companyCityInput;

  @NonNull
  public final TextInputEditText companyNameInput;

  @NonNull
  public final TextInputEditText companyPostalCodeInput;

  @NonNull
  public final TextInputEditText electronicDeviceIdInput;

  @NonNull
  public final Spinner environmentSpinner;

  @NonNull
  public final TextInputEditText softwareSupplierTaxNumberInput;

  @NonNull
  public final TextInputEditText taxNumberInput;

  @NonNull
  public final Spinner tlsSpinner;

  private DialogAdminBusinessSettingsBinding(@NonNull ScrollView rootView,
      @NonNull TextInputEditText businessPremiseIdInput,
      @NonNull TextInputEditText companyAddressInput, @NonNull TextInputEditText companyCityInput,
      @NonNull TextInputEditText companyNameInput,
      @NonNull TextInputEditText companyPostalCodeInput,
      @NonNull TextInputEditText electronicDeviceIdInput, @NonNull Spinner environmentSpinner,
      @NonNull TextInputEditText softwareSupplierTaxNumberInput,
      @NonNull TextInputEditText taxNumberInput, @NonNull Spinner tlsSpinner) {
    this.rootView = rootView;
    this.businessPremiseIdInput = businessPremiseIdInput;
    this.companyAddressInput = companyAddressInput;
    this.companyCityInput = companyCityInput;
    this.companyNameInput = companyNameInput;
    this.companyPostalCodeInput = companyPostalCodeInput;
    this.electronicDeviceIdInput = electronicDeviceIdInput;
    this.environmentSpinner = environmentSpinner;
    this.softwareSupplierTaxNumberInput = softwareSupplierTaxNumberInput;
    this.taxNumberInput = taxNumberInput;
    this.tlsSpinner = tlsSpinner;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAdminBusinessSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAdminBusinessSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false and then calling addView lets the parent supply layout params
    // while attaching only on request. A null parent with attachToParent true throws at addView.
    View root = inflater.inflate(R.layout.dialog_admin_business_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAdminBusinessSettingsBinding bind(@NonNull View rootView) {
    int id;
    // id is assigned before each search so that, after any break, it still identifies the lookup
    // that failed.
    missingId: {
      id = R.id.businessPremiseIdInput;
      // Lookups only search below rootView; if rootView is not a ViewGroup, this first one returns
      // null and the error names businessPremiseIdInput.
      TextInputEditText businessPremiseIdInput = ViewBindings.findChildViewById(rootView, id);
      if (businessPremiseIdInput == null) {
        break missingId;
      }

      id = R.id.companyAddressInput;
      TextInputEditText companyAddressInput = ViewBindings.findChildViewById(rootView, id);
      if (companyAddressInput == null) {
        break missingId;
      }

      id = R.id.companyCityInput;
      TextInputEditText companyCityInput = ViewBindings.findChildViewById(rootView, id);
      if (companyCityInput == null) {
        break missingId;
      }

      id = R.id.companyNameInput;
      TextInputEditText companyNameInput = ViewBindings.findChildViewById(rootView, id);
      if (companyNameInput == null) {
        break missingId;
      }

      id = R.id.companyPostalCodeInput;
      TextInputEditText companyPostalCodeInput = ViewBindings.findChildViewById(rootView, id);
      if (companyPostalCodeInput == null) {
        break missingId;
      }

      id = R.id.electronicDeviceIdInput;
      TextInputEditText electronicDeviceIdInput = ViewBindings.findChildViewById(rootView, id);
      if (electronicDeviceIdInput == null) {
        break missingId;
      }

      id = R.id.environmentSpinner;
      // The generic lookup is cast to the declared Spinner type. A child with this ID but of
      // another class therefore fails with ClassCastException here, not with the missing-view
      // error.
      Spinner environmentSpinner = ViewBindings.findChildViewById(rootView, id);
      if (environmentSpinner == null) {
        break missingId;
      }

      id = R.id.softwareSupplierTaxNumberInput;
      TextInputEditText softwareSupplierTaxNumberInput = ViewBindings.findChildViewById(rootView, id);
      if (softwareSupplierTaxNumberInput == null) {
        break missingId;
      }

      id = R.id.taxNumberInput;
      TextInputEditText taxNumberInput = ViewBindings.findChildViewById(rootView, id);
      if (taxNumberInput == null) {
        break missingId;
      }

      id = R.id.tlsSpinner;
      Spinner tlsSpinner = ViewBindings.findChildViewById(rootView, id);
      if (tlsSpinner == null) {
        break missingId;
      }

      // Reached only after all ten lookups succeed; the cast to ScrollView throws
      // ClassCastException if the root is another type.
      return new DialogAdminBusinessSettingsBinding((ScrollView) rootView, businessPremiseIdInput,
          companyAddressInput, companyCityInput, companyNameInput, companyPostalCodeInput,
          electronicDeviceIdInput, environmentSpinner, softwareSupplierTaxNumberInput,
          taxNumberInput, tlsSpinner);
    }
    // Example: if companyCityInput is missing, the first two lookups pass, id stays at
    // R.id.companyCityInput, and the message ends with that resource's full package:id/name. Views
    // after it are never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
