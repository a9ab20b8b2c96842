/*
 * Binds the dialog_admin_card_terminal_settings layout: a ScrollView holding two switches, a test
 * button and six text inputs, three of which (IP, port, package) come with their TextInputLayout.
 * Both inflate overloads end in bind, which fetches the twelve children by ID in a fixed order and
 * builds the binding only once every one has been found. A missing child stops the search at once
 * and raises NullPointerException with that child's resource name, so children after it are not
 * looked up.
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
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import si.fenrelor.next.R;

/**
 * Every view field is public and final, so callers read them directly; the root is reached only
 * through getRoot.
 */
public final class DialogAdminCardTerminalSettingsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialSwitch cardTerminalEnabledSwitch;

  @NonNull
  public final MaterialSwitch cardTerminalIntentSwitch;

  @NonNull
  public final TextInputEditText cardTerminalIpInput;

  @NonNull
  public final TextInputLayout cardTerminalIpLayout;

  @NonNull
  public final TextInputEditText cardTerminalPackageInput;

  @NonNull
  public final TextInputLayout cardTerminalPackageLayout;

  @NonNull
  public final TextInputEditText cardTerminalPasswordInput;

  @NonNull
  public final TextInputEditText cardTerminalPoiIdInput;

  @NonNull
  public final TextInputEditText cardTerminalPortInput;

  @NonNull
  public final TextInputLayout cardTerminalPortLayout;

  @NonNull
  public final TextInputEditText cardTerminalUsernameInput;

  @NonNull
  public final MaterialButton testCardTerminalButton;

  private DialogAdminCardTerminalSettingsBinding(@NonNull ScrollView rootView,
      @NonNull MaterialSwitch cardTerminalEnabledSwitch,
      @NonNull MaterialSwitch cardTerminalIntentSwitch,
      @NonNull TextInputEditText cardTerminalIpInput,
      @NonNull TextInputLayout cardTerminalIpLayout,
      @NonNull TextInputEditText cardTerminalPackageInput,
      @NonNull TextInputLayout cardTerminalPackageLayout,
      @NonNull TextInputEditText cardTerminalPasswordInput,
      @NonNull TextInputEditText cardTerminalPoiIdInput,
      @NonNull TextInputEditText cardTerminalPortInput,
      @NonNull TextInputLayout cardTerminalPortLayout,
      @NonNull TextInputEditText cardTerminalUsernameInput,
      @NonNull MaterialButton testCardTerminalButton) {
    this.rootView = rootView;
    this.cardTerminalEnabledSwitch = cardTerminalEnabledSwitch;
    this.cardTerminalIntentSwitch = cardTerminalIntentSwitch;
    this.cardTerminalIpInput = cardTerminalIpInput;
    this.cardTerminalIpLayout = cardTerminalIpLayout;
    this.cardTerminalPackageInput = cardTerminalPackageInput;
    this.cardTerminalPackageLayout = cardTerminalPackageLayout;
    this.cardTerminalPasswordInput = cardTerminalPasswordInput;
    this.cardTerminalPoiIdInput = cardTerminalPoiIdInput;
    this.cardTerminalPortInput = cardTerminalPortInput;
    this.cardTerminalPortLayout = cardTerminalPortLayout;
    this.cardTerminalUsernameInput = cardTerminalUsernameInput;
    this.testCardTerminalButton = testCardTerminalButton;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAdminCardTerminalSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root has no layout params from a container until something adds it to
    // one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAdminCardTerminalSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes layout params here; attaching is done by addView below. A null parent
    // with attachToParent true therefore throws there.
    View root = inflater.inflate(R.layout.dialog_admin_card_terminal_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAdminCardTerminalSettingsBinding bind(@NonNull View rootView) {
    int id;
    // A single labeled block funnels all twelve failure checks into the throw after it. id carries
    // the last ID tried, so the failure names exactly the view that broke the chain.
    missingId: {
      id = R.id.cardTerminalEnabledSwitch;
      // findChildViewById skips rootView itself and returns null if rootView is not a ViewGroup,
      // in which case this first lookup already fails.
      MaterialSwitch cardTerminalEnabledSwitch = ViewBindings.findChildViewById(rootView, id);
      if (cardTerminalEnabledSwitch == null) {
        break missingId;
      }

      id = R.id.cardTerminalIntentSwitch;
      MaterialSwitch cardTerminalIntentSwitch = ViewBindings.findChildViewById(rootView, id);
      if (cardTerminalIntentSwitch == null) {
        break missingId;
      }

      id = R.id.cardTerminalIpInput;
      TextInputEditText cardTerminalIpInput = ViewBindings.findChildViewById(rootView, id);
      if (cardTerminalIpInput == null) {
        break missingId;
      }

      id = R.id.cardTerminalIpLayout;
      TextInputLayout cardTerminalIpLayout = ViewBindings.findChildViewById(rootView, id);
      if (cardTerminalIpLayout == null) {
        break missingId;
      }

      id = R.id.cardTerminalPackageInput;
      TextInputEditText cardTerminalPackageInput = ViewBindings.findChildViewById(rootView, id);
      if (cardTerminalPackageInput == null) {
        break missingId;
      }

      id = R.id.cardTerminalPackageLayout;
      TextInputLayout cardTerminalPackageLayout = ViewBindings.findChildViewById(rootView, id);
      if (cardTerminalPackageLayout == null) {
        break missingId;
      }

      id = R.id.cardTerminalPasswordInput;
      TextInputEditText cardTerminalPasswordInput = ViewBindings.findChildViewById(rootView, id);
      if (cardTerminalPasswordInput == null) {
        break missingId;
      }

      id = R.id.cardTerminalPoiIdInput;
      TextInputEditText cardTerminalPoiIdInput = ViewBindings.findChildViewById(rootView, id);
      if (cardTerminalPoiIdInput == null) {
        break missingId;
      }

      id = R.id.cardTerminalPortInput;
      TextInputEditText cardTerminalPortInput = ViewBindings.findChildViewById(rootView, id);
      if (cardTerminalPortInput == null) {
        break missingId;
      }

      id = R.id.cardTerminalPortLayout;
      TextInputLayout cardTerminalPortLayout = ViewBindings.findChildViewById(rootView, id);
      if (cardTerminalPortLayout == null) {
        break missingId;
      }

      id = R.id.cardTerminalUsernameInput;
      TextInputEditText cardTerminalUsernameInput = ViewBindings.findChildViewById(rootView, id);
      if (cardTerminalUsernameInput == null) {
        break missingId;
      }

      id = R.id.testCardTerminalButton;
      // This is the last lookup; if it passes, no break has run and control falls through to the
      // return.
      MaterialButton testCardTerminalButton = ViewBindings.findChildViewById(rootView, id);
      if (testCardTerminalButton == null) {
        break missingId;
      }

      // The lookups do not check the root's own type, so this cast throws ClassCastException when
      // the root is not a ScrollView.
      return new DialogAdminCardTerminalSettingsBinding((ScrollView) rootView,
          cardTerminalEnabledSwitch, cardTerminalIntentSwitch, cardTerminalIpInput,
          cardTerminalIpLayout, cardTerminalPackageInput, cardTerminalPackageLayout,
          cardTerminalPasswordInput, cardTerminalPoiIdInput, cardTerminalPortInput,
          cardTerminalPortLayout, cardTerminalUsernameInput, testCardTerminalButton);
    }
    // Example: if only cardTerminalPortLayout is absent, nine lookups pass and the tenth breaks
    // with id still set to its ID. The message then reads "Missing required view with ID: "
    // followed by its package:id/name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
