/*
 * Binds the view_login_connection layout so a screen can show the back-office connection state
 * through typed handles on the dot, the two texts and the device-info button. Both inflate
 * overloads delegate to bind, which searches for the four children in turn and builds the binding
 * only when each is found. The first missing child stops the search, and its resource name goes
 * into the thrown exception.
 */
package si.fenrelor.next.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import si.fenrelor.next.R;

/**
 * Holds the views of R.layout.view_login_connection: a LinearLayout root with the status dot, the
 * status and detail texts and the device-info button.
 */
public final class ViewLoginConnectionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView connectionDetailText;

  /**
   * A plain View, not a widget type, so only generic View properties are reachable on the dot
   * without a cast.
   */
  @NonNull
  public final View connectionDot;

  @NonNull
  public final TextView connectionStatusText;

  /**
   * An ImageButton rather than a MaterialButton, so the button shows an image.
   */
  @NonNull
  public final ImageButton deviceInfoButton;

  private ViewLoginConnectionBinding(@NonNull LinearLayout rootView,
      @NonNull TextView connectionDetailText, @NonNull View connectionDot,
      @NonNull TextView connectionStatusText, @NonNull ImageButton deviceInfoButton) {
    this.rootView = rootView;
    this.connectionDetailText = connectionDetailText;
    this.connectionDot = connectionDot;
    this.connectionStatusText = connectionStatusText;
    this.deviceInfoButton = deviceInfoButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewLoginConnectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewLoginConnectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent with attachToRoot false gives the root the parent's layout
    // params and leaves attaching to the flag.
    View root = inflater.inflate(R.layout.view_login_connection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewLoginConnectionBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.connectionDetailText;
      TextView connectionDetailText = ViewBindings.findChildViewById(rootView, id);
      if (connectionDetailText == null) {
        break missingId;
      }

      id = R.id.connectionDot;
      View connectionDot = ViewBindings.findChildViewById(rootView, id);
      if (connectionDot == null) {
        break missingId;
      }

      id = R.id.connectionStatusText;
      TextView connectionStatusText = ViewBindings.findChildViewById(rootView, id);
      if (connectionStatusText == null) {
        break missingId;
      }

      id = R.id.deviceInfoButton;
      ImageButton deviceInfoButton = ViewBindings.findChildViewById(rootView, id);
      if (deviceInfoButton == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed.
      return new ViewLoginConnectionBinding((LinearLayout) rootView, connectionDetailText,
          connectionDot, connectionStatusText, deviceInfoButton);
    }
    // For example, if connectionDetailText and connectionDot are present but connectionStatusText
    // is not, the message names connectionStatusText even when deviceInfoButton is also missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
