/*
 * Binds the twenty-two views of the dialog_admin_furs_settings layout to typed final fields:
 * seventeen text inputs, four spinners and one button. Either inflate overload inflates that
 * layout and passes its root to bind. bind looks up every view in a fixed order and calls the
 * private constructor only when all are found, so no binding exists with a missing view. The class
 * only holds references: it reads no values, fills no spinner and attaches no listener.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import si.fenrelor.next.R;

public final class DialogAdminFursSettingsBinding implements ViewBinding {
  /**
   * Kept private and handed out by getRoot typed as ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextInputEditText buildingNumberInput;

  @NonNull
  public final TextInputEditText buildingPartNumberInput;

  @NonNull
  public final TextInputEditText businessPremiseIdInput;

  @NonNull
  public final TextInputEditText cadastralMunicipalityInput;

  @NonNull
  public final TextInputEditText certificatePasswordInput;

  @NonNull
  public final TextInputEditText certificatePathInput;

  @NonNull
  public final TextInputEditText electronicDeviceIdInput;

  /**
   * One of four Spinner fields; this binding sets no adapter or selection on any of them.
   */
  @NonNull
  public final Spinner environmentSpinner;

  @NonNull
  public final TextInputEditText invoiceCounterStartInput;

  @NonNull
  public final Spinner invoiceNumberingModeSpinner;

  @NonNull
  public final TextInputEditText premiseCityInput;

  @NonNull
  public final TextInputEditText premiseClosedAtInput;

  @NonNull
  public final TextInputEditText premiseCommunityInput;

  @NonNull
  public final TextInputEditText premiseHouseNumberInput;

  @NonNull
  public final TextInputEditText premisePostalCodeInput;

  @NonNull
  public final TextInputEditText premiseStreetInput;

  @NonNull
  public final Spinner premiseTypeSpinner;

  @NonNull
  public final TextInputEditText premiseValidFromInput;

  /**
   * The only button in the binding; no click listener is attached here.
   */
  @NonNull
  public final MaterialButton selectCertificateButton;

  @NonNull
  public final TextInputEditText softwareSupplierTaxNumberInput;

  @NonNull
  public final TextInputEditText specialNotesInput;

  @NonNull
  public final Spinner tlsSpinner;

  /**
   * Private, taking the root and then twenty-two views in alphabetical order of their names, the
   * same order in which bind looks them up.
   */
  private DialogAdminFursSettingsBinding(@NonNull ScrollView rootView,
      @NonNull TextInputEditText buildingNumberInput,
      @NonNull TextInputEditText buildingPartNumberInput,
      @NonNull TextInputEditText businessPremiseIdInput,
      @NonNull TextInputEditText cadastralMunicipalityInput,
      @NonNull TextInputEditText certificatePasswordInput,
      @NonNull TextInputEditText certificatePathInput,
      @NonNull TextInputEditText electronicDeviceIdInput,
      @NonNull Spinner environmentSpinner, @NonNull TextInputEditText invoiceCounterStartInput,
      @NonNull Spinner invoiceNumberingModeSpinner,
      @NonNull TextInputEditText premiseCityInput,
      @NonNull TextInputEditText premiseClosedAtInput,
      @NonNull TextInputEditText premiseCommunityInput,
      @NonNull TextInputEditText premiseHouseNumberInput,
      @NonNull TextInputEditText premisePostalCodeInput,
      @NonNull TextInputEditText premiseStreetInput, @NonNull Spinner premiseTypeSpinner,
      @NonNull TextInputEditText premiseValidFromInput,
      @NonNull MaterialButton selectCertificateButton,
      @NonNull TextInputEditText softwareSupplierTaxNumberInput,
      @NonNull TextInputEditText specialNotesInput, @NonNull Spinner tlsSpinner) {
    this.rootView = rootView;
    this.buildingNumberInput = buildingNumberInput;
    this.buildingPartNumberInput = buildingPartNumberInput;
    this.businessPremiseIdInput = businessPremiseIdInput;
    this.cadastralMunicipalityInput = cadastralMunicipalityInput;
    this.certificatePasswordInput = certificatePasswordInput;
    this.certificatePathInput = certificatePathInput;
    this.electronicDeviceIdInput = electronicDeviceIdInput;
    this.environmentSpinner = environmentSpinner;
    this.invoiceCounterStartInput = invoiceCounterStartInput;
    this.invoiceNumberingModeSpinner = invoiceNumberingModeSpinner;
    this.premiseCityInput = premiseCityInput;
    this.premiseClosedAtInput = premiseClosedAtInput;
    this.premiseCommunityInput = premiseCommunityInput;
    this.premiseHouseNumberInput = premiseHouseNumberInput;
    this.premisePostalCodeInput = premisePostalCodeInput;
    this.premiseStreetInput = premiseStreetInput;
    this.premiseTypeSpinner = premiseTypeSpinner;
    this.premiseValidFromInput = premiseValidFromInput;
    this.selectCertificateButton = selectCertificateButton;
    this.softwareSupplierTaxNumberInput = softwareSupplierTaxNumberInput;
    this.specialNotesInput = specialNotesInput;
    this.tlsSpinner = tlsSpinner;
  }

  /**
   * Returns the same ScrollView on every call, the one bind passed to the constructor.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root stays detached and gets no parent-derived layout
   * parameters.
   */
  @NonNull
  public static DialogAdminFursSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAdminFursSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater derive layout parameters, while false defers attaching to
    // the addView below, which needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_admin_furs_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAdminFursSettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each lookup first stores its id, so after a break id names exactly the view that was not
    // found; views already found are simply discarded.
    missingId: {
      id = R.id.buildingNumberInput;
      TextInputEditText buildingNumberInput = ViewBindings.findChildViewById(rootView, id);
      if (buildingNumberInput == null) {
        break missingId;
      }

      id = R.id.buildingPartNumberInput;
      TextInputEditText buildingPartNumberInput = ViewBindings.findChildViewById(rootView, id);
      if (buildingPartNumberInput == null) {
        break missingId;
      }

      id = R.id.businessPremiseIdInput;
      TextInputEditText businessPremiseIdInput = ViewBindings.findChildViewById(rootView, id);
      if (businessPremiseIdInput == null) {
        break missingId;
      }

      id = R.id.cadastralMunicipalityInput;
      TextInputEditText cadastralMunicipalityInput = ViewBindings.findChildViewById(rootView, id);
      if (cadastralMunicipalityInput == null) {
        break missingId;
      }

      id = R.id.certificatePasswordInput;
      TextInputEditText certificatePasswordInput = ViewBindings.findChildViewById(rootView, id);
      if (certificatePasswordInput == null) {
        break missingId;
      }

      id = R.id.certificatePathInput;
      TextInputEditText certificatePathInput = ViewBindings.findChildViewById(rootView, id);
      if (certificatePathInput == null) {
        break missingId;
      }

      id = R.id.electronicDeviceIdInput;
      TextInputEditText electronicDeviceIdInput = ViewBindings.findChildViewById(rootView, id);
      if (electronicDeviceIdInput == null) {
        break missingId;
      }

      // findChildViewById is generic, so the declared local type decides the cast; a view of a
      // different class under this id would fail with ClassCastException instead of breaking out.
      id = R.id.environmentSpinner;
      Spinner environmentSpinner = ViewBindings.findChildViewById(rootView, id);
      if (environmentSpinner == null) {
        break missingId;
      }

      id = R.id.invoiceCounterStartInput;
      TextInputEditText invoiceCounterStartInput = ViewBindings.findChildViewById(rootView, id);
      if (invoiceCounterStartInput == null) {
        break missingId;
      }

      id = R.id.invoiceNumberingModeSpinner;
      Spinner invoiceNumberingModeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (invoiceNumberingModeSpinner == null) {
        break missingId;
      }

      id = R.id.premiseCityInput;
      TextInputEditText premiseCityInput = ViewBindings.findChildViewById(rootView, id);
      if (premiseCityInput == null) {
        break missingId;
      }

      id = R.id.premiseClosedAtInput;
      TextInputEditText premiseClosedAtInput = ViewBindings.findChildViewById(rootView, id);
      if (premiseClosedAtInput == null) {
        break missingId;
      }

      id = R.id.premiseCommunityInput;
      TextInputEditText premiseCommunityInput = ViewBindings.findChildViewById(rootView, id);
      if (premiseCommunityInput == null) {
        break missingId;
      }

      id = R.id.premiseHouseNumberInput;
      TextInputEditText premiseHouseNumberInput = ViewBindings.findChildViewById(rootView, id);
      if (premiseHouseNumberInput == null) {
        break missingId;
      }

      id = R.id.premisePostalCodeInput;
      TextInputEditText premisePostalCodeInput = ViewBindings.findChildViewById(rootView, id);
      if (premisePostalCodeInput == null) {
        break missingId;
      }

      id = R.id.premiseStreetInput;
      TextInputEditText premiseStreetInput = ViewBindings.findChildViewById(rootView, id);
      if (premiseStreetInput == null) {
        break missingId;
      }

      id = R.id.premiseTypeSpinner;
      Spinner premiseTypeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (premiseTypeSpinner == null) {
        break missingId;
      }

      id = R.id.premiseValidFromInput;
      TextInputEditText premiseValidFromInput = ViewBindings.findChildViewById(rootView, id);
      if (premiseValidFromInput == null) {
        break missingId;
      }

      // The button is looked up like the inputs; a layout without selectCertificateButton ends
      // binding here even if every text field exists.
      id = R.id.selectCertificateButton;
      MaterialButton selectCertificateButton = ViewBindings.findChildViewById(rootView, id);
      if (selectCertificateButton == null) {
        break missingId;
      }

      id = R.id.softwareSupplierTaxNumberInput;
      TextInputEditText softwareSupplierTaxNumberInput = ViewBindings.findChildViewById(rootView, id);
      if (softwareSupplierTaxNumberInput == null) {
        break missingId;
      }

      id = R.id.specialNotesInput;
      TextInputEditText specialNotesInput = ViewBindings.findChildViewById(rootView, id);
      if (specialNotesInput == null) {
        break missingId;
      }

      id = R.id.tlsSpinner;
      Spinner tlsSpinner = ViewBindings.findChildViewById(rootView, id);
      if (tlsSpinner == null) {
        break missingId;
      }

      // Twenty-two arguments, seventeen of them TextInputEditText, whose order must follow the
      // constructor's exactly, since swapping two inputs would compile and bind fields to the
      // wrong views. The ScrollView cast runs only after every lookup has succeeded.
      return new DialogAdminFursSettingsBinding((ScrollView) rootView, buildingNumberInput,
          buildingPartNumberInput, businessPremiseIdInput, cadastralMunicipalityInput,
          certificatePasswordInput, certificatePathInput, electronicDeviceIdInput,
          environmentSpinner, invoiceCounterStartInput, invoiceNumberingModeSpinner,
          premiseCityInput, premiseClosedAtInput, premiseCommunityInput, premiseHouseNumberInput,
          premisePostalCodeInput, premiseStreetInput, premiseTypeSpinner, premiseValidFromInput,
          selectCertificateButton, softwareSupplierTaxNumberInput, specialNotesInput, tlsSpinner);
    }
    // Example: if buildingNumberInput and tlsSpinner are both absent, the first lookup already
    // breaks with id set to R.id.buildingNumberInput. Only that name appears in the message, and
    // the later absence goes unreported until that view exists.
    String missingId = rootView.getResources().getResourceName(id);
    // The missing view surfaces here as a NullPointerException carrying the resource name, rather
    // than as a null field discovered later.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
