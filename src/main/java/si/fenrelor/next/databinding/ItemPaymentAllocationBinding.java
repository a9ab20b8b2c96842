/*
 * Binds the item_payment_allocation layout so each split-payment row exposes its amount input,
 * method label and transfer button as typed fields. Both inflate overloads delegate to bind, which
 * looks up the three children in turn and builds the binding only when every one is found. A
 * missing child ends the lookup at once and raises an exception carrying that child's resource
 * name.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import si.fenrelor.next.R;

/**
 * Typed handles for the item_payment_allocation layout: one split-payment row with the method
 * name, its amount and the button that moves the whole total onto it.
 */
public final class ItemPaymentAllocationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * An EditText rather than a TextView, so the amount in this row can be edited in place.
   */
  @NonNull
  public final EditText paymentAmountInput;

  @NonNull
  public final TextView paymentMethodName;

  @NonNull
  public final MaterialButton transferFromCashButton;

  private ItemPaymentAllocationBinding(@NonNull LinearLayout rootView,
      @NonNull EditText paymentAmountInput, @NonNull TextView paymentMethodName,
      @NonNull MaterialButton transferFromCashButton) {
    this.rootView = rootView;
    this.paymentAmountInput = paymentAmountInput;
    this.paymentMethodName = paymentMethodName;
    this.transferFromCashButton = transferFromCashButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPaymentAllocationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPaymentAllocationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used here only for the root's layout params; the addView below attaches it
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.item_payment_allocation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPaymentAllocationBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // id is assigned before each lookup, so the break carries the ID of whichever view was not
      // found.
      id = R.id.paymentAmountInput;
      EditText paymentAmountInput = ViewBindings.findChildViewById(rootView, id);
      if (paymentAmountInput == null) {
        break missingId;
      }

      id = R.id.paymentMethodName;
      TextView paymentMethodName = ViewBindings.findChildViewById(rootView, id);
      if (paymentMethodName == null) {
        break missingId;
      }

      id = R.id.transferFromCashButton;
      MaterialButton transferFromCashButton = ViewBindings.findChildViewById(rootView, id);
      if (transferFromCashButton == null) {
        break missingId;
      }

      return new ItemPaymentAllocationBinding((LinearLayout) rootView, paymentAmountInput,
          paymentMethodName, transferFromCashButton);
    }
    // For example, if paymentAmountInput and paymentMethodName are found but
    // transferFromCashButton is not, the message names transferFromCashButton's resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
