/*
 * Holds typed references to the login screen's views, made either by inflating
 * R.layout.fragment_login or by binding a view tree that already exists. Both inflate overloads
 * end in bind. It looks up each required child by ID in a fixed order and wraps the four composite
 * children (connectionCard, keypad, pinDisplay, topBar) in their own binding objects. Only after
 * every lookup succeeds does it call the private constructor. A missing child stops binding with a
 * NullPointerException that names its resource, so a returned instance has every field set;
 * getRoot hands back the NestedScrollView that bind received.
 */
package si.fenrelor.next.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import si.fenrelor.next.R;

public final class FragmentLoginBinding implements ViewBinding {
  /**
   * Private and reachable only through getRoot, which narrows the ViewBinding return type to
   * NestedScrollView.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Held as a nested binding, not a View: bind passes the found child to
   * ViewLoginConnectionBinding.bind, and keypad, pinDisplay and topBar are handled the same way.
   */
  @NonNull
  public final ViewLoginConnectionBinding connectionCard;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final ViewLoginKeypadBinding keypad;

  @NonNull
  public final MaterialButton loginButton;

  @NonNull
  public final ViewLoginPinBinding pinDisplay;

  @NonNull
  public final MaterialButton selectCashierButton;

  @NonNull
  public final TextView selectedCashierName;

  @NonNull
  public final ViewLoginTopbarBinding topBar;

  private FragmentLoginBinding(@NonNull NestedScrollView rootView,
      @NonNull ViewLoginConnectionBinding connectionCard, @NonNull TextView errorText,
      @NonNull ViewLoginKeypadBinding keypad, @NonNull MaterialButton loginButton,
      @NonNull ViewLoginPinBinding pinDisplay, @NonNull MaterialButton selectCashierButton,
      @NonNull TextView selectedCashierName, @NonNull ViewLoginTopbarBinding topBar) {
    this.rootView = rootView;
    this.connectionCard = connectionCard;
    this.errorText = errorText;
    this.keypad = keypad;
    this.loginButton = loginButton;
    this.pinDisplay = pinDisplay;
    this.selectCashierButton = selectCashierButton;
    this.selectedCashierName = selectedCashierName;
    this.topBar = topBar;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root gets no layout params from a parent and is not attached to
    // anything.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, even when attachToParent is true. That way the
    // returned root is the layout's own root, not the parent, and can go to bind. A given parent
    // only supplies layout params, and attaching happens separately below.
    View root = inflater.inflate(R.layout.fragment_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLoginBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.connectionCard;
      View connectionCard = ViewBindings.findChildViewById(rootView, id);
      if (connectionCard == null) {
        break missingId;
      }
      // Bound right after its lookup, so anything thrown while binding the card's own children
      // escapes before errorText and the later IDs are checked.
      ViewLoginConnectionBinding binding_connectionCard = ViewLoginConnectionBinding.bind(connectionCard);

      id = R.id.errorText;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.keypad;
      View keypad = ViewBindings.findChildViewById(rootView, id);
      if (keypad == null) {
        break missingId;
      }
      ViewLoginKeypadBinding binding_keypad = ViewLoginKeypadBinding.bind(keypad);

      id = R.id.loginButton;
      MaterialButton loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.pinDisplay;
      View pinDisplay = ViewBindings.findChildViewById(rootView, id);
      if (pinDisplay == null) {
        break missingId;
      }
      ViewLoginPinBinding binding_pinDisplay = ViewLoginPinBinding.bind(pinDisplay);

      id = R.id.selectCashierButton;
      MaterialButton selectCashierButton = ViewBindings.findChildViewById(rootView, id);
      if (selectCashierButton == null) {
        break missingId;
      }

      id = R.id.selectedCashierName;
      TextView selectedCashierName = ViewBindings.findChildViewById(rootView, id);
      if (selectedCashierName == null) {
        break missingId;
      }

      id = R.id.topBar;
      View topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }
      ViewLoginTopbarBinding binding_topBar = ViewLoginTopbarBinding.bind(topBar);

      // The cast needs the passed root to be a NestedScrollView; any other root type throws
      // ClassCastException here, after all lookups have passed.
      return new FragmentLoginBinding((NestedScrollView) rootView, binding_connectionCard, errorText,
          binding_keypad, loginButton, binding_pinDisplay, selectCashierButton, selectedCashierName,
          binding_topBar);
    }
    // Reached only through a break, so id holds the ID that failed. For example, if connectionCard
    // and errorText exist but keypad does not, id is R.id.keypad and the message ends with a name
    // such as package:id/keypad.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
