/*
 * Holds typed references to the welcome screen's views, from inflating R.layout.fragment_welcome
 * or binding a tree that already exists. Alongside an activation group (two EditTexts, a button,
 * an error TextView and a LinearLayout), it carries the same four nested binding types that the
 * login screen uses. Both inflate overloads end in bind, which requires all thirteen children and
 * wraps connectionCard, keypad, pinDisplay and topBar in their own bindings as it finds them. The
 * first missing child stops binding with a NullPointerException naming its resource, so a returned
 * instance has every field set.
 */
package si.fenrelor.next.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import si.fenrelor.next.R;

public final class FragmentWelcomeBinding implements ViewBinding {
  /**
   * Private and reachable only through getRoot, which narrows the ViewBinding return type to
   * NestedScrollView.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton activationButton;

  /**
   * Typed as EditText, so input typed into the field can be read through this reference without a
   * cast; activationTaxNumber is typed the same way.
   */
  @NonNull
  public final EditText activationCode;

  @NonNull
  public final TextView activationError;

  @NonNull
  public final LinearLayout activationPanel;

  @NonNull
  public final EditText activationTaxNumber;

  /**
   * Held as a nested binding: bind passes the found child to ViewLoginConnectionBinding.bind, as
   * it also does for keypad, pinDisplay and topBar.
   */
  @NonNull
  public final ViewLoginConnectionBinding connectionCard;

  @NonNull
  public final MaterialButton continueButton;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final ViewLoginKeypadBinding keypad;

  @NonNull
  public final ViewLoginPinBinding pinDisplay;

  @NonNull
  public final ViewLoginTopbarBinding topBar;

  @NonNull
  public final TextView welcomeSubtitle;

  @NonNull
  public final TextView welcomeTitle;

  private FragmentWelcomeBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton activationButton, @NonNull EditText activationCode,
      @NonNull TextView activationError, @NonNull LinearLayout activationPanel,
      @NonNull EditText activationTaxNumber, @NonNull ViewLoginConnectionBinding connectionCard,
      @NonNull MaterialButton continueButton, @NonNull TextView errorText,
      @NonNull ViewLoginKeypadBinding keypad, @NonNull ViewLoginPinBinding pinDisplay,
      @NonNull ViewLoginTopbarBinding topBar, @NonNull TextView welcomeSubtitle,
      @NonNull TextView welcomeTitle) {
    this.rootView = rootView;
    this.activationButton = activationButton;
    this.activationCode = activationCode;
    this.activationError = activationError;
    this.activationPanel = activationPanel;
    this.activationTaxNumber = activationTaxNumber;
    this.connectionCard = connectionCard;
    this.continueButton = continueButton;
    this.errorText = errorText;
    this.keypad = keypad;
    this.pinDisplay = pinDisplay;
    this.topBar = topBar;
    this.welcomeSubtitle = welcomeSubtitle;
    this.welcomeTitle = welcomeTitle;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWelcomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root gets no layout params from a parent and is not attached to
    // anything.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWelcomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so that root is the layout's own root, ready for bind; the
    // parent, if any, only supplies layout params.
    View root = inflater.inflate(R.layout.fragment_welcome, parent, false);
    if (attachToParent) {
      // Calls addView on parent directly, so attachToParent true requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWelcomeBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first required view that is missing.
    int id;
    // Lookups run in alphabetical order of ID name, and that order decides which ID is reported
    // when several are missing.
    missingId: {
      id = R.id.activationButton;
      MaterialButton activationButton = ViewBindings.findChildViewById(rootView, id);
      if (activationButton == null) {
        break missingId;
      }

      id = R.id.activationCode;
      EditText activationCode = ViewBindings.findChildViewById(rootView, id);
      if (activationCode == null) {
        break missingId;
      }

      id = R.id.activationError;
      TextView activationError = ViewBindings.findChildViewById(rootView, id);
      if (activationError == null) {
        break missingId;
      }

      id = R.id.activationPanel;
      LinearLayout activationPanel = ViewBindings.findChildViewById(rootView, id);
      if (activationPanel == null) {
        break missingId;
      }

      id = R.id.activationTaxNumber;
      EditText activationTaxNumber = ViewBindings.findChildViewById(rootView, id);
      if (activationTaxNumber == null) {
        break missingId;
      }

      id = R.id.connectionCard;
      View connectionCard = ViewBindings.findChildViewById(rootView, id);
      if (connectionCard == null) {
        break missingId;
      }
      // Bound right after its lookup, so anything thrown inside the nested bind escapes before
      // continueButton and the later IDs are checked; keypad, pinDisplay and topBar follow the
      // same pattern.
      ViewLoginConnectionBinding binding_connectionCard = ViewLoginConnectionBinding.bind(connectionCard);

      id = R.id.continueButton;
      MaterialButton continueButton = ViewBindings.findChildViewById(rootView, id);
      if (continueButton == null) {
        break missingId;
      }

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

      id = R.id.pinDisplay;
      View pinDisplay = ViewBindings.findChildViewById(rootView, id);
      if (pinDisplay == null) {
        break missingId;
      }
      ViewLoginPinBinding binding_pinDisplay = ViewLoginPinBinding.bind(pinDisplay);

      id = R.id.topBar;
      View topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }
      ViewLoginTopbarBinding binding_topBar = ViewLoginTopbarBinding.bind(topBar);

      id = R.id.welcomeSubtitle;
      TextView welcomeSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (welcomeSubtitle == null) {
        break missingId;
      }

      id = R.id.welcomeTitle;
      TextView welcomeTitle = ViewBindings.findChildViewById(rootView, id);
      if (welcomeTitle == null) {
        break missingId;
      }

      // The cast needs the passed root to be a NestedScrollView, otherwise ClassCastException is
      // thrown after all thirteen lookups have passed.
      return new FragmentWelcomeBinding((NestedScrollView) rootView, activationButton,
          activationCode, activationError, activationPanel, activationTaxNumber, binding_connectionCard,
          continueButton, errorText, binding_keypad, binding_pinDisplay, binding_topBar,
          welcomeSubtitle, welcomeTitle);
    }
    // Reached only through a break. For example, if the activation views exist but connectionCard
    // does not, id is R.id.connectionCard, and no nested binding has been built yet.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
