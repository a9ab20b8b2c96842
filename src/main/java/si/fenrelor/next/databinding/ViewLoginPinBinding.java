/*
 * Holds typed references to the PIN entry display: a count text, a row of dots and a placeholder
 * text, all under a FrameLayout root. inflate builds R.layout.view_login_pin and passes its root
 * to bind. bind finds the three children by ID in the order pinCount, pinDots, pinPlaceholder and
 * fails on the first absent one with a NullPointerException that names it.
 */
package si.fenrelor.next.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import si.fenrelor.next.R;

public final class ViewLoginPinBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView pinCount;

  @NonNull
  public final LinearLayout pinDots;

  @NonNull
  public final TextView pinPlaceholder;

  private ViewLoginPinBinding(@NonNull FrameLayout rootView, @NonNull TextView pinCount,
      @NonNull LinearLayout pinDots, @NonNull TextView pinPlaceholder) {
    this.rootView = rootView;
    this.pinCount = pinCount;
    this.pinDots = pinDots;
    this.pinPlaceholder = pinPlaceholder;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewLoginPinBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewLoginPinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attaching happens below through addView, so the
    // returned binding always wraps the inflated root.
    View root = inflater.inflate(R.layout.view_login_pin, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewLoginPinBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.pinCount;
      TextView pinCount = ViewBindings.findChildViewById(rootView, id);
      if (pinCount == null) {
        break missingId;
      }

      id = R.id.pinDots;
      // Lookup is by ID only and the result is then typed as LinearLayout, so a view of another
      // class at pinDots fails with ClassCastException rather than being treated as missing.
      LinearLayout pinDots = ViewBindings.findChildViewById(rootView, id);
      if (pinDots == null) {
        break missingId;
      }

      id = R.id.pinPlaceholder;
      TextView pinPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (pinPlaceholder == null) {
        break missingId;
      }

      // The root must be a FrameLayout for this cast to succeed.
      return new ViewLoginPinBinding((FrameLayout) rootView, pinCount, pinDots, pinPlaceholder);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
