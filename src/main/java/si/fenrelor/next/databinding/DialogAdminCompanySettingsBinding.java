/*
 * Binds the nine views of the admin company settings dialog, eight text inputs and one checkbox,
 * to typed final fields. The inflate overloads inflate the layout and forward its root to bind.
 * bind looks each view up in a fixed order and then either builds the binding through the private
 * constructor or throws, naming the first view it could not find. A binding that exists therefore
 * holds every field non-null, and the final fields keep pointing at the same views for the
 * binding's lifetime.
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

public final class DialogAdminCompanySettingsBinding implements ViewBinding {
  /**
   * Kept private and returned through getRoot, whose ScrollView return type narrows the View
   * declared by ViewBinding.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextInputEditText companyAddressInput;

  @NonNull
  public final TextInputEditText companyCityInput;

  @NonNull
  public final TextInputEditText companyNameInput;

  @NonNull
  public final TextInputEditText companyPostalCodeInput;

  @NonNull
  public final TextInputEditText companyTaxNumberInput;

  @NonNull
  public final CheckBox isVatRegisteredCheck;

  @NonNull
  public final TextInputEditText pe1Input;

  @NonNull
  public final TextInputEditText pe2Input;

  @NonNull
  public final TextInputEditText storeNameInput;

  private DialogAdminCompanySettingsBinding(@NonNull ScrollView rootView,
      @NonNull TextInputEditText companyAddressInput,
      @NonNull TextInputEditText companyCityInput,
      @NonNull TextInputEditText companyNameInput,
      @NonNull TextInputEditText companyPostalCodeInput,
      @NonNull TextInputEditText companyTaxNumberInput,
      @NonNull CheckBox isVatRegisteredCheck, @NonNull TextInputEditText pe1Input,
      @NonNull TextInputEditText pe2Input, @NonNull TextInputEditText storeNameInput) {
    this.rootView = rootView;
    this.companyAddressInput = companyAddressInput;
    this.companyCityInput = companyCityInput;
    this.companyNameInput = companyNameInput;
    this.companyPostalCodeInput = companyPostalCodeInput;
    this.companyTaxNumberInput = companyTaxNumberInput;
    this.isVatRegisteredCheck = isVatRegisteredCheck;
    this.pe1Input = pe1Input;
    this.pe2Input = pe2Input;
    this.storeNameInput = storeNameInput;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent container, so the root is neither attached nor given parent-derived
   * layout parameters.
   */
  @NonNull
  public static DialogAdminCompanySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAdminCompanySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater always receives false so that attaching is done only by the addView below, and
    // that call needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_admin_company_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAdminCompanySettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // The lookups run in the same order as the constructor parameters, and id is overwritten
    // before each one so it always names the view currently being searched for.
    missingId: {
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

      id = R.id.companyTaxNumberInput;
      TextInputEditText companyTaxNumberInput = ViewBindings.findChildViewById(rootView, id);
      if (companyTaxNumberInput == null) {
        break missingId;
      }

      id = R.id.isVatRegisteredCheck;
      CheckBox isVatRegisteredCheck = ViewBindings.findChildViewById(rootView, id);
      if (isVatRegisteredCheck == null) {
        break missingId;
      }

      id = R.id.pe1Input;
      TextInputEditText pe1Input = ViewBindings.findChildViewById(rootView, id);
      if (pe1Input == null) {
        break missingId;
      }

      id = R.id.pe2Input;
      TextInputEditText pe2Input = ViewBindings.findChildViewById(rootView, id);
      if (pe2Input == null) {
        break missingId;
      }

      id = R.id.storeNameInput;
      TextInputEditText storeNameInput = ViewBindings.findChildViewById(rootView, id);
      if (storeNameInput == null) {
        break missingId;
      }

      // Argument order must match the constructor's parameter list exactly, since neighbouring
      // parameters share the TextInputEditText type and a swap would still compile.
      return new DialogAdminCompanySettingsBinding((ScrollView) rootView, companyAddressInput,
          companyCityInput, companyNameInput, companyPostalCodeInput, companyTaxNumberInput,
          isVatRegisteredCheck, pe1Input, pe2Input, storeNameInput);
    }
    // Example: if the first five inputs are found but isVatRegisteredCheck is not, the lookups
    // stop there and the message names that checkbox, even if pe1Input and later views are missing
    // too.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
