/*
 * Holds typed references to the seventeen widgets of the dialog_admin_other_settings layout, a
 * ScrollView form of switches and text fields. inflate builds the tree and passes its root to
 * bind. bind resolves each id in alphabetical order, throws naming the first one it cannot find,
 * and otherwise hands all views to the private constructor. Four settings are represented by both
 * a TextInputEditText and a TextInputLayout, each with its own id and field, so both halves must
 * be present for bind to succeed.
 */
package si.fenrelor.next.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import si.fenrelor.next.R;

public final class DialogAdminOtherSettingsBinding implements ViewBinding {
  /**
   * Root of the bound tree, exposed only through getRoot; bind casts it to ScrollView, so the
   * layout root must be one.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextInputEditText appAccessPinInput;

  /**
   * Held apart from appAccessPinInput, the same split as the base URL, email and password pairs
   * below; bind requires each half under its own id.
   */
  @NonNull
  public final TextInputLayout appAccessPinLayout;

  @NonNull
  public final MaterialSwitch autoFiscalRetrySwitch;

  @NonNull
  public final TextInputEditText backofficeBaseUrlInput;

  @NonNull
  public final TextInputLayout backofficeBaseUrlLayout;

  @NonNull
  public final TextInputEditText backofficeEmailInput;

  @NonNull
  public final TextInputLayout backofficeEmailLayout;

  @NonNull
  public final TextInputEditText backofficePasswordInput;

  @NonNull
  public final TextInputLayout backofficePasswordLayout;

  /**
   * The only plain TextView in this binding, yet required like every input: without it bind
   * throws.
   */
  @NonNull
  public final TextView backofficeSyncHint;

  @NonNull
  public final MaterialSwitch backofficeSyncSwitch;

  @NonNull
  public final MaterialSwitch otherActionsButtonSwitch;

  /**
   * The two grid inputs have no TextInputLayout field, unlike the four paired settings, so only
   * their edit texts are reachable here.
   */
  @NonNull
  public final TextInputEditText productGridColumnsInput;

  @NonNull
  public final TextInputEditText productGridRowsInput;

  @NonNull
  public final MaterialSwitch receiptPreviewSwitch;

  @NonNull
  public final MaterialSwitch receiptQrSwitch;

  @NonNull
  public final MaterialSwitch stornoSwitch;

  /**
   * Private, so instances come only from bind, after every argument has passed its null check; it
   * stores references and does no lookup.
   */
  private DialogAdminOtherSettingsBinding(@NonNull ScrollView rootView,
      @NonNull TextInputEditText appAccessPinInput, @NonNull TextInputLayout appAccessPinLayout,
      @NonNull MaterialSwitch autoFiscalRetrySwitch,
      @NonNull TextInputEditText backofficeBaseUrlInput,
      @NonNull TextInputLayout backofficeBaseUrlLayout,
      @NonNull TextInputEditText backofficeEmailInput,
      @NonNull TextInputLayout backofficeEmailLayout,
      @NonNull TextInputEditText backofficePasswordInput,
      @NonNull TextInputLayout backofficePasswordLayout, @NonNull TextView backofficeSyncHint,
      @NonNull MaterialSwitch backofficeSyncSwitch,
      @NonNull MaterialSwitch otherActionsButtonSwitch,
      @NonNull TextInputEditText productGridColumnsInput,
      @NonNull TextInputEditText productGridRowsInput,
      @NonNull MaterialSwitch receiptPreviewSwitch, @NonNull MaterialSwitch receiptQrSwitch,
      @NonNull MaterialSwitch stornoSwitch) {
    this.rootView = rootView;
    this.appAccessPinInput = appAccessPinInput;
    this.appAccessPinLayout = appAccessPinLayout;
    this.autoFiscalRetrySwitch = autoFiscalRetrySwitch;
    this.backofficeBaseUrlInput = backofficeBaseUrlInput;
    this.backofficeBaseUrlLayout = backofficeBaseUrlLayout;
    this.backofficeEmailInput = backofficeEmailInput;
    this.backofficeEmailLayout = backofficeEmailLayout;
    this.backofficePasswordInput = backofficePasswordInput;
    this.backofficePasswordLayout = backofficePasswordLayout;
    this.backofficeSyncHint = backofficeSyncHint;
    this.backofficeSyncSwitch = backofficeSyncSwitch;
    this.otherActionsButtonSwitch = otherActionsButtonSwitch;
    this.productGridColumnsInput = productGridColumnsInput;
    this.productGridRowsInput = productGridRowsInput;
    this.receiptPreviewSwitch = receiptPreviewSwitch;
    this.receiptQrSwitch = receiptQrSwitch;
    this.stornoSwitch = stornoSwitch;
  }

  /**
   * Returns the same ScrollView on every call, which is the view to place into a dialog window or
   * parent.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and no attach, so the root is returned detached and without
   * layout parameters from a container.
   */
  @NonNull
  public static DialogAdminOtherSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Always inflates with attachToRoot false so that the layout root, not the parent, reaches bind,
   * then adds the root to parent itself when attachToParent is true. In that case parent must be
   * non-null, since addView is called on it.
   */
  @NonNull
  public static DialogAdminOtherSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_admin_other_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Stops at the first id, in alphabetical order, that has no view under rootView. For example, if
   * backofficeEmailLayout were absent, the six lookups before it succeed, id keeps
   * R.id.backofficeEmailLayout, and the lookups after it never run.
   */
  @NonNull
  public static DialogAdminOtherSettingsBinding bind(@NonNull View rootView) {
    // Kept outside the labelled block so that, after a break, it still names the lookup that
    // failed.
    int id;
    missingId: {
      // Assigning id before each lookup is what makes the error name the view that was not found.
      id = R.id.appAccessPinInput;
      TextInputEditText appAccessPinInput = ViewBindings.findChildViewById(rootView, id);
      if (appAccessPinInput == null) {
        break missingId;
      }

      id = R.id.appAccessPinLayout;
      TextInputLayout appAccessPinLayout = ViewBindings.findChildViewById(rootView, id);
      if (appAccessPinLayout == null) {
        break missingId;
      }

      id = R.id.autoFiscalRetrySwitch;
      MaterialSwitch autoFiscalRetrySwitch = ViewBindings.findChildViewById(rootView, id);
      if (autoFiscalRetrySwitch == null) {
        break missingId;
      }

      id = R.id.backofficeBaseUrlInput;
      TextInputEditText backofficeBaseUrlInput = ViewBindings.findChildViewById(rootView, id);
      if (backofficeBaseUrlInput == null) {
        break missingId;
      }

      id = R.id.backofficeBaseUrlLayout;
      TextInputLayout backofficeBaseUrlLayout = ViewBindings.findChildViewById(rootView, id);
      if (backofficeBaseUrlLayout == null) {
        break missingId;
      }

      id = R.id.backofficeEmailInput;
      TextInputEditText backofficeEmailInput = ViewBindings.findChildViewById(rootView, id);
      if (backofficeEmailInput == null) {
        break missingId;
      }

      id = R.id.backofficeEmailLayout;
      TextInputLayout backofficeEmailLayout = ViewBindings.findChildViewById(rootView, id);
      if (backofficeEmailLayout == null) {
        break missingId;
      }

      id = R.id.backofficePasswordInput;
      TextInputEditText backofficePasswordInput = ViewBindings.findChildViewById(rootView, id);
      if (backofficePasswordInput == null) {
        break missingId;
      }

      id = R.id.backofficePasswordLayout;
      TextInputLayout backofficePasswordLayout = ViewBindings.findChildViewById(rootView, id);
      if (backofficePasswordLayout == null) {
        break missingId;
      }

      id = R.id.backofficeSyncHint;
      TextView backofficeSyncHint = ViewBindings.findChildViewById(rootView, id);
      if (backofficeSyncHint == null) {
        break missingId;
      }

      id = R.id.backofficeSyncSwitch;
      MaterialSwitch backofficeSyncSwitch = ViewBindings.findChildViewById(rootView, id);
      if (backofficeSyncSwitch == null) {
        break missingId;
      }

      id = R.id.otherActionsButtonSwitch;
      MaterialSwitch otherActionsButtonSwitch = ViewBindings.findChildViewById(rootView, id);
      if (otherActionsButtonSwitch == null) {
        break missingId;
      }

      id = R.id.productGridColumnsInput;
      TextInputEditText productGridColumnsInput = ViewBindings.findChildViewById(rootView, id);
      if (productGridColumnsInput == null) {
        break missingId;
      }

      id = R.id.productGridRowsInput;
      TextInputEditText productGridRowsInput = ViewBindings.findChildViewById(rootView, id);
      if (productGridRowsInput == null) {
        break missingId;
      }

      id = R.id.receiptPreviewSwitch;
      MaterialSwitch receiptPreviewSwitch = ViewBindings.findChildViewById(rootView, id);
      if (receiptPreviewSwitch == null) {
        break missingId;
      }

      id = R.id.receiptQrSwitch;
      MaterialSwitch receiptQrSwitch = ViewBindings.findChildViewById(rootView, id);
      if (receiptQrSwitch == null) {
        break missingId;
      }

      id = R.id.stornoSwitch;
      MaterialSwitch stornoSwitch = ViewBindings.findChildViewById(rootView, id);
      if (stornoSwitch == null) {
        break missingId;
      }

      // Reached only after all seventeen lookups succeeded. The ScrollView cast follows them, so a
      // missing child is reported ahead of a root of the wrong type, which would throw
      // ClassCastException here.
      return new DialogAdminOtherSettingsBinding((ScrollView) rootView, appAccessPinInput,
          appAccessPinLayout, autoFiscalRetrySwitch, backofficeBaseUrlInput, backofficeBaseUrlLayout,
          backofficeEmailInput, backofficeEmailLayout, backofficePasswordInput,
          backofficePasswordLayout, backofficeSyncHint, backofficeSyncSwitch, otherActionsButtonSwitch,
          productGridColumnsInput, productGridRowsInput, receiptPreviewSwitch, receiptQrSwitch,
          stornoSwitch);
    }
    // Converts the failing id into its package:type/entry resource name so the message identifies
    // the view.
    String missingId = rootView.getResources().getResourceName(id);
    // Ends bind with an exception instead of building a binding that has a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
