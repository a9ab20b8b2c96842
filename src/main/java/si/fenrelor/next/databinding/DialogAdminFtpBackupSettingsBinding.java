/*
 * Binds the five text inputs of the admin FTP backup settings dialog, host, password, port, root
 * path and username, to typed final fields. The inflate overloads inflate the layout and forward
 * its root to bind. bind resolves each input in order and constructs the binding only when all
 * five exist; otherwise it throws with the name of the first missing one.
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

import com.google.android.material.textfield.TextInputEditText;

import si.fenrelor.next.R;

public final class DialogAdminFtpBackupSettingsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextInputEditText hostInput;

  @NonNull
  public final TextInputEditText passwordInput;

  @NonNull
  public final TextInputEditText portInput;

  @NonNull
  public final TextInputEditText rootPathInput;

  @NonNull
  public final TextInputEditText usernameInput;

  /**
   * Private so that every instance comes from bind, the only place that checks all five views are
   * present.
   */
  private DialogAdminFtpBackupSettingsBinding(@NonNull ScrollView rootView,
      @NonNull TextInputEditText hostInput, @NonNull TextInputEditText passwordInput,
      @NonNull TextInputEditText portInput, @NonNull TextInputEditText rootPathInput,
      @NonNull TextInputEditText usernameInput) {
    this.rootView = rootView;
    this.hostInput = hostInput;
    this.passwordInput = passwordInput;
    this.portInput = portInput;
    this.rootPathInput = rootPathInput;
    this.usernameInput = usernameInput;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAdminFtpBackupSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAdminFtpBackupSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False here keeps the inflater from attaching the root; the explicit addView below does it
    // instead and requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_admin_ftp_backup_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAdminFtpBackupSettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.hostInput;
      TextInputEditText hostInput = ViewBindings.findChildViewById(rootView, id);
      if (hostInput == null) {
        break missingId;
      }

      id = R.id.passwordInput;
      TextInputEditText passwordInput = ViewBindings.findChildViewById(rootView, id);
      if (passwordInput == null) {
        break missingId;
      }

      id = R.id.portInput;
      TextInputEditText portInput = ViewBindings.findChildViewById(rootView, id);
      if (portInput == null) {
        break missingId;
      }

      id = R.id.rootPathInput;
      TextInputEditText rootPathInput = ViewBindings.findChildViewById(rootView, id);
      if (rootPathInput == null) {
        break missingId;
      }

      id = R.id.usernameInput;
      TextInputEditText usernameInput = ViewBindings.findChildViewById(rootView, id);
      if (usernameInput == null) {
        break missingId;
      }

      // All five parameters share one type, so only this argument order, not the compiler, keeps
      // each field bound to its matching view; the ScrollView cast fails if the layout root is of
      // another type.
      return new DialogAdminFtpBackupSettingsBinding((ScrollView) rootView, hostInput, passwordInput,
          portInput, rootPathInput, usernameInput);
    }
    // getResourceName turns the numeric id into its package-qualified resource name, giving a
    // readable message for whichever lookup broke out first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
