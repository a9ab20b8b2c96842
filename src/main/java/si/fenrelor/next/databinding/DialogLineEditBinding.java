/*
 * Binds the line edit dialog: quantity, price, discount and note inputs, quantity plus and minus
 * buttons, a refund button, ten digit keys, decimal and delete keys, and a GridLayout named
 * numericKeypad. inflate creates the ScrollView-rooted layout and hands it to bind. bind resolves
 * all twenty views by id in a fixed order and passes them to the private constructor. The binding
 * only holds references; nothing here connects the keys to the inputs, so any such link has to be
 * made by the caller through these fields.
 */
package si.fenrelor.next.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import si.fenrelor.next.R;

public final class DialogLineEditBinding implements ViewBinding {
  /**
   * Root returned by getRoot; bind requires the layout's top view to be a ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextInputEditText discountInput;

  /**
   * key0 through key9 are ten separate fields, not an array, so code that handles digit presses
   * must refer to each key by name or gather them itself.
   */
  @NonNull
  public final MaterialButton key0;

  @NonNull
  public final MaterialButton key1;

  @NonNull
  public final MaterialButton key2;

  @NonNull
  public final MaterialButton key3;

  @NonNull
  public final MaterialButton key4;

  @NonNull
  public final MaterialButton key5;

  @NonNull
  public final MaterialButton key6;

  @NonNull
  public final MaterialButton key7;

  @NonNull
  public final MaterialButton key8;

  @NonNull
  public final MaterialButton key9;

  @NonNull
  public final MaterialButton keyDecimal;

  @NonNull
  public final MaterialButton keyDelete;

  @NonNull
  public final TextInputEditText noteInput;

  /**
   * Bound in addition to its individual keys, so the grid can be reached as a single view.
   */
  @NonNull
  public final GridLayout numericKeypad;

  @NonNull
  public final TextInputEditText priceInput;

  @NonNull
  public final TextInputEditText quantityInput;

  @NonNull
  public final MaterialButton quantityMinusButton;

  @NonNull
  public final MaterialButton quantityPlusButton;

  @NonNull
  public final MaterialButton refundButton;

  /**
   * Arguments are positional, and many share a type, so swapping two MaterialButton or
   * TextInputEditText arguments would still compile but store the wrong view; bind passes them in
   * field order.
   */
  private DialogLineEditBinding(@NonNull ScrollView rootView,
      @NonNull TextInputEditText discountInput, @NonNull MaterialButton key0,
      @NonNull MaterialButton key1, @NonNull MaterialButton key2, @NonNull MaterialButton key3,
      @NonNull MaterialButton key4, @NonNull MaterialButton key5, @NonNull MaterialButton key6,
      @NonNull MaterialButton key7, @NonNull MaterialButton key8, @NonNull MaterialButton key9,
      @NonNull MaterialButton keyDecimal, @NonNull MaterialButton keyDelete,
      @NonNull TextInputEditText noteInput, @NonNull GridLayout numericKeypad,
      @NonNull TextInputEditText priceInput, @NonNull TextInputEditText quantityInput,
      @NonNull MaterialButton quantityMinusButton, @NonNull MaterialButton quantityPlusButton,
      @NonNull MaterialButton refundButton) {
    this.rootView = rootView;
    this.discountInput = discountInput;
    this.key0 = key0;
    this.key1 = key1;
    this.key2 = key2;
    this.key3 = key3;
    this.key4 = key4;
    this.key5 = key5;
    this.key6 = key6;
    this.key7 = key7;
    this.key8 = key8;
    this.key9 = key9;
    this.keyDecimal = keyDecimal;
    this.keyDelete = keyDelete;
    this.noteInput = noteInput;
    this.numericKeypad = numericKeypad;
    this.priceInput = priceInput;
    this.quantityInput = quantityInput;
    this.quantityMinusButton = quantityMinusButton;
    this.quantityPlusButton = quantityPlusButton;
    this.refundButton = refundButton;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogLineEditBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attach, so the root gets default layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogLineEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflater only borrows layout params from parent; whether to add
    // the view is decided by the flag just below.
    View root = inflater.inflate(R.layout.dialog_line_edit, parent, false);
    // A true flag with a null parent fails at addView, so callers that attach must pass a
    // container.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogLineEditBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view id so a missing view can be reported by name.
    int id;
    // Twenty lookups run in the order listed, and the first null one breaks out. If key3 is
    // absent, key4 and every view after it are never searched, and id keeps R.id.key3.
    missingId: {
      id = R.id.discountInput;
      TextInputEditText discountInput = ViewBindings.findChildViewById(rootView, id);
      if (discountInput == null) {
        break missingId;
      }

      id = R.id.key0;
      MaterialButton key0 = ViewBindings.findChildViewById(rootView, id);
      if (key0 == null) {
        break missingId;
      }

      id = R.id.key1;
      MaterialButton key1 = ViewBindings.findChildViewById(rootView, id);
      if (key1 == null) {
        break missingId;
      }

      id = R.id.key2;
      MaterialButton key2 = ViewBindings.findChildViewById(rootView, id);
      if (key2 == null) {
        break missingId;
      }

      id = R.id.key3;
      MaterialButton key3 = ViewBindings.findChildViewById(rootView, id);
      if (key3 == null) {
        break missingId;
      }

      id = R.id.key4;
      MaterialButton key4 = ViewBindings.findChildViewById(rootView, id);
      if (key4 == null) {
        break missingId;
      }

      id = R.id.key5;
      MaterialButton key5 = ViewBindings.findChildViewById(rootView, id);
      if (key5 == null) {
        break missingId;
      }

      id = R.id.key6;
      MaterialButton key6 = ViewBindings.findChildViewById(rootView, id);
      if (key6 == null) {
        break missingId;
      }

      id = R.id.key7;
      MaterialButton key7 = ViewBindings.findChildViewById(rootView, id);
      if (key7 == null) {
        break missingId;
      }

      id = R.id.key8;
      MaterialButton key8 = ViewBindings.findChildViewById(rootView, id);
      if (key8 == null) {
        break missingId;
      }

      id = R.id.key9;
      MaterialButton key9 = ViewBindings.findChildViewById(rootView, id);
      if (key9 == null) {
        break missingId;
      }

      id = R.id.keyDecimal;
      MaterialButton keyDecimal = ViewBindings.findChildViewById(rootView, id);
      if (keyDecimal == null) {
        break missingId;
      }

      id = R.id.keyDelete;
      MaterialButton keyDelete = ViewBindings.findChildViewById(rootView, id);
      if (keyDelete == null) {
        break missingId;
      }

      id = R.id.noteInput;
      TextInputEditText noteInput = ViewBindings.findChildViewById(rootView, id);
      if (noteInput == null) {
        break missingId;
      }

      id = R.id.numericKeypad;
      GridLayout numericKeypad = ViewBindings.findChildViewById(rootView, id);
      if (numericKeypad == null) {
        break missingId;
      }

      id = R.id.priceInput;
      TextInputEditText priceInput = ViewBindings.findChildViewById(rootView, id);
      if (priceInput == null) {
        break missingId;
      }

      id = R.id.quantityInput;
      TextInputEditText quantityInput = ViewBindings.findChildViewById(rootView, id);
      if (quantityInput == null) {
        break missingId;
      }

      id = R.id.quantityMinusButton;
      MaterialButton quantityMinusButton = ViewBindings.findChildViewById(rootView, id);
      if (quantityMinusButton == null) {
        break missingId;
      }

      id = R.id.quantityPlusButton;
      MaterialButton quantityPlusButton = ViewBindings.findChildViewById(rootView, id);
      if (quantityPlusButton == null) {
        break missingId;
      }

      id = R.id.refundButton;
      MaterialButton refundButton = ViewBindings.findChildViewById(rootView, id);
      if (refundButton == null) {
        break missingId;
      }

      // Reached only when every lookup above returned a view; the ScrollView cast throws
      // ClassCastException if the layout root differs.
      return new DialogLineEditBinding((ScrollView) rootView, discountInput, key0, key1, key2, key3,
          key4, key5, key6, key7, key8, key9, keyDecimal, keyDelete, noteInput, numericKeypad,
          priceInput, quantityInput, quantityMinusButton, quantityPlusButton, refundButton);
    }
    // Converts the saved id into its resource name, for example package:id/key3 in the case above,
    // so the exception states which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
