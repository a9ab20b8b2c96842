/*
 * Holds typed references to the views of the printer settings dialog, so callers can reach the
 * auto-print switch, the mode and line-width spinners, the name, address and port fields, the hint
 * text and the test button without looking them up. Either inflate overload builds the layout and
 * hands the root to bind. bind finds each of the ten child views by id in a fixed order and passes
 * them, with the root cast to ScrollView, to the private constructor. An instance only stores
 * these references, and each field is set once.
 */
package si.fenrelor.next.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import si.fenrelor.next.R;

public final class DialogAdminPrinterSettingsBinding implements ViewBinding {
  /**
   * Root of the inflated layout; bind casts the root to ScrollView, so the layout's top view must
   * be of that type.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final SwitchMaterial autoPrintSwitch;

  @NonNull
  public final Spinner lineWidthSpinner;

  @NonNull
  public final TextInputEditText printerAddressInput;

  /**
   * Bound separately from printerAddressInput, so both the wrapper layout and the field inside it
   * can be reached; the port pair below follows the same pattern.
   */
  @NonNull
  public final TextInputLayout printerAddressLayout;

  @NonNull
  public final TextView printerHintText;

  @NonNull
  public final Spinner printerModeSpinner;

  @NonNull
  public final TextInputEditText printerNameInput;

  @NonNull
  public final TextInputEditText printerPortInput;

  @NonNull
  public final TextInputLayout printerPortLayout;

  @NonNull
  public final Button testPrinterButton;

  /**
   * Private so that instances come only from bind, which has already checked that every argument
   * was found.
   */
  private DialogAdminPrinterSettingsBinding(@NonNull ScrollView rootView,
      @NonNull SwitchMaterial autoPrintSwitch, @NonNull Spinner lineWidthSpinner,
      @NonNull TextInputEditText printerAddressInput, @NonNull TextInputLayout printerAddressLayout,
      @NonNull TextView printerHintText, @NonNull Spinner printerModeSpinner,
      @NonNull TextInputEditText printerNameInput, @NonNull TextInputEditText printerPortInput,
      @NonNull TextInputLayout printerPortLayout, @NonNull Button testPrinterButton) {
    this.rootView = rootView;
    this.autoPrintSwitch = autoPrintSwitch;
    this.lineWidthSpinner = lineWidthSpinner;
    this.printerAddressInput = printerAddressInput;
    this.printerAddressLayout = printerAddressLayout;
    this.printerHintText = printerHintText;
    this.printerModeSpinner = printerModeSpinner;
    this.printerNameInput = printerNameInput;
    this.printerPortInput = printerPortInput;
    this.printerPortLayout = printerPortLayout;
    this.testPrinterButton = testPrinterButton;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is not
   * attached to anything.
   */
  @NonNull
  public static DialogAdminPrinterSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAdminPrinterSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout params from the parent
    // without adding the view; the add is done just below, before bind runs.
    View root = inflater.inflate(R.layout.dialog_admin_printer_settings, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAdminPrinterSettingsBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view id so a missing view can be reported by name.
    int id;
    // Each lookup sets id before it searches, and a break skips every later lookup, so the
    // reported id is always the first view in this order that was not found.
    missingId: {
      id = R.id.autoPrintSwitch;
      SwitchMaterial autoPrintSwitch = ViewBindings.findChildViewById(rootView, id);
      if (autoPrintSwitch == null) {
        break missingId;
      }

      id = R.id.lineWidthSpinner;
      Spinner lineWidthSpinner = ViewBindings.findChildViewById(rootView, id);
      if (lineWidthSpinner == null) {
        break missingId;
      }

      id = R.id.printerAddressInput;
      TextInputEditText printerAddressInput = ViewBindings.findChildViewById(rootView, id);
      if (printerAddressInput == null) {
        break missingId;
      }

      id = R.id.printerAddressLayout;
      TextInputLayout printerAddressLayout = ViewBindings.findChildViewById(rootView, id);
      if (printerAddressLayout == null) {
        break missingId;
      }

      id = R.id.printerHintText;
      TextView printerHintText = ViewBindings.findChildViewById(rootView, id);
      if (printerHintText == null) {
        break missingId;
      }

      id = R.id.printerModeSpinner;
      Spinner printerModeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (printerModeSpinner == null) {
        break missingId;
      }

      id = R.id.printerNameInput;
      TextInputEditText printerNameInput = ViewBindings.findChildViewById(rootView, id);
      if (printerNameInput == null) {
        break missingId;
      }

      id = R.id.printerPortInput;
      TextInputEditText printerPortInput = ViewBindings.findChildViewById(rootView, id);
      if (printerPortInput == null) {
        break missingId;
      }

      id = R.id.printerPortLayout;
      TextInputLayout printerPortLayout = ViewBindings.findChildViewById(rootView, id);
      if (printerPortLayout == null) {
        break missingId;
      }

      id = R.id.testPrinterButton;
      Button testPrinterButton = ViewBindings.findChildViewById(rootView, id);
      if (testPrinterButton == null) {
        break missingId;
      }

      // Reached only when all ten lookups returned a view; the cast throws ClassCastException if
      // the root is not a ScrollView.
      return new DialogAdminPrinterSettingsBinding((ScrollView) rootView, autoPrintSwitch,
          lineWidthSpinner, printerAddressInput, printerAddressLayout, printerHintText,
          printerModeSpinner, printerNameInput, printerPortInput, printerPortLayout,
          testPrinterButton);
    }
    // Reached only through a break. For example, if the first five views are found but
    // printerModeSpinner is not, id still holds R.id.printerModeSpinner and the message names it
    // in the resource form package:id/printerModeSpinner.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
