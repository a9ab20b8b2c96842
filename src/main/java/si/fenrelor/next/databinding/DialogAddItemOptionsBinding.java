/*
 * Holds typed references to the quantity, price and discount inputs of the dialog_add_item_options
 * layout, each with its TextInputLayout, under a ScrollView root. Callers either inflate the
 * layout, optionally attaching it to a parent, or pass an already inflated tree to bind. Both
 * paths end in bind, which looks up the six children in a fixed order. It returns a binding only
 * when all six are found, and otherwise throws with the resource name of the first missing one.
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
import com.google.android.material.textfield.TextInputLayout;

import si.fenrelor.next.R;

public final class DialogAddItemOptionsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextInputEditText discountInput;

  @NonNull
  public final TextInputLayout discountInputLayout;

  @NonNull
  public final TextInputEditText priceInput;

  @NonNull
  public final TextInputLayout priceInputLayout;

  @NonNull
  public final TextInputEditText quantityInput;

  @NonNull
  public final TextInputLayout quantityInputLayout;

  private DialogAddItemOptionsBinding(@NonNull ScrollView rootView,
      @NonNull TextInputEditText discountInput, @NonNull TextInputLayout discountInputLayout,
      @NonNull TextInputEditText priceInput, @NonNull TextInputLayout priceInputLayout,
      @NonNull TextInputEditText quantityInput, @NonNull TextInputLayout quantityInputLayout) {
    this.rootView = rootView;
    this.discountInput = discountInput;
    this.discountInputLayout = discountInputLayout;
    this.priceInput = priceInput;
    this.priceInputLayout = priceInputLayout;
    this.quantityInput = quantityInput;
    this.quantityInputLayout = quantityInputLayout;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Gives no parent, so the root gets no layout params from a container and stays detached.
   */
  @NonNull
  public static DialogAddItemOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAddItemOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here even when attachToParent is true, because addView below does the
    // attaching. The parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_add_item_options, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAddItemOptionsBinding bind(@NonNull View rootView) {
    int id;
    // Every failed lookup breaks to a single error path. id always holds the ID of the lookup that
    // just ran, so after a break it names the view that was not found.
    missingId: {
      id = R.id.discountInput;
      // findChildViewById searches beneath rootView, not rootView itself. It yields null when no
      // child has this ID, and also when rootView is not a ViewGroup.
      TextInputEditText discountInput = ViewBindings.findChildViewById(rootView, id);
      if (discountInput == null) {
        break missingId;
      }

      id = R.id.discountInputLayout;
      TextInputLayout discountInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (discountInputLayout == null) {
        break missingId;
      }

      id = R.id.priceInput;
      TextInputEditText priceInput = ViewBindings.findChildViewById(rootView, id);
      if (priceInput == null) {
        break missingId;
      }

      id = R.id.priceInputLayout;
      TextInputLayout priceInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (priceInputLayout == null) {
        break missingId;
      }

      id = R.id.quantityInput;
      TextInputEditText quantityInput = ViewBindings.findChildViewById(rootView, id);
      if (quantityInput == null) {
        break missingId;
      }

      id = R.id.quantityInputLayout;
      TextInputLayout quantityInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (quantityInputLayout == null) {
        break missingId;
      }

      // Reached only when no lookup broke out; the cast throws ClassCastException if the layout
      // root is not a ScrollView.
      return new DialogAddItemOptionsBinding((ScrollView) rootView, discountInput,
          discountInputLayout, priceInput, priceInputLayout, quantityInput, quantityInputLayout);
    }
    // Example: if priceInput is absent, the two discount lookups pass, id is left at
    // R.id.priceInput, and the message ends with its full package:id/name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
