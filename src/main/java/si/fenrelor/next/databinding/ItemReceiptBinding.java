/*
 * Binds the item_receipt layout so the receipt history adapter gets the eleven child views of a
 * row as typed fields, plus the LinearLayout root. Both inflate overloads delegate to bind, which
 * looks up every child in alphabetical order of its field and builds the binding only when all
 * eleven are found. The first missing child ends the search and bind throws with that child's
 * resource name, so a layout missing several views reports only the first. The fields never change
 * after construction, so a binding belongs to one row view for its lifetime.
 */
package si.fenrelor.next.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import si.fenrelor.next.R;

/**
 * Typed handles for the item_receipt layout: one history row with bill number, cashier, payment,
 * amount, time, status lines, the back-office synced dot and the row's four actions.
 */
public final class ItemReceiptBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView amount;

  /**
   * A plain View, so only generic properties such as visibility or background can be changed on
   * the synced dot without a cast.
   */
  @NonNull
  public final View backofficeSyncedIndicator;

  @NonNull
  public final TextView billNumber;

  @NonNull
  public final TextView cashierName;

  @NonNull
  public final TextView closedAt;

  @NonNull
  public final MaterialButton copyButton;

  @NonNull
  public final TextView paymentType;

  @NonNull
  public final MaterialButton previewButton;

  @NonNull
  public final MaterialButton resendButton;

  @NonNull
  public final TextView status;

  @NonNull
  public final MaterialButton stornoButton;

  /**
   * Private, so a binding can only come from bind, which has already checked that every argument
   * was found.
   */
  private ItemReceiptBinding(@NonNull LinearLayout rootView, @NonNull TextView amount,
      @NonNull View backofficeSyncedIndicator, @NonNull TextView billNumber,
      @NonNull TextView cashierName, @NonNull TextView closedAt,
      @NonNull MaterialButton copyButton, @NonNull TextView paymentType,
      @NonNull MaterialButton previewButton, @NonNull MaterialButton resendButton,
      @NonNull TextView status, @NonNull MaterialButton stornoButton) {
    this.rootView = rootView;
    this.amount = amount;
    this.backofficeSyncedIndicator = backofficeSyncedIndicator;
    this.billNumber = billNumber;
    this.cashierName = cashierName;
    this.closedAt = closedAt;
    this.copyButton = copyButton;
    this.paymentType = paymentType;
    this.previewButton = previewButton;
    this.resendButton = resendButton;
    this.status = status;
    this.stornoButton = stornoButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemReceiptBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemReceiptBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root gets matching layout params; attaching happens through
    // addView when attachToParent is true.
    View root = inflater.inflate(R.layout.item_receipt, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemReceiptBinding bind(@NonNull View rootView) {
    int id;
    // Each of the eleven steps assigns id before searching, so a break leaves id naming the view
    // that was not found.
    missingId: {
      id = R.id.amount;
      TextView amount = ViewBindings.findChildViewById(rootView, id);
      if (amount == null) {
        break missingId;
      }

      id = R.id.backofficeSyncedIndicator;
      View backofficeSyncedIndicator = ViewBindings.findChildViewById(rootView, id);
      if (backofficeSyncedIndicator == null) {
        break missingId;
      }

      id = R.id.billNumber;
      TextView billNumber = ViewBindings.findChildViewById(rootView, id);
      if (billNumber == null) {
        break missingId;
      }

      id = R.id.cashierName;
      TextView cashierName = ViewBindings.findChildViewById(rootView, id);
      if (cashierName == null) {
        break missingId;
      }

      id = R.id.closedAt;
      TextView closedAt = ViewBindings.findChildViewById(rootView, id);
      if (closedAt == null) {
        break missingId;
      }

      id = R.id.copyButton;
      MaterialButton copyButton = ViewBindings.findChildViewById(rootView, id);
      if (copyButton == null) {
        break missingId;
      }

      id = R.id.paymentType;
      TextView paymentType = ViewBindings.findChildViewById(rootView, id);
      if (paymentType == null) {
        break missingId;
      }

      id = R.id.previewButton;
      MaterialButton previewButton = ViewBindings.findChildViewById(rootView, id);
      if (previewButton == null) {
        break missingId;
      }

      id = R.id.resendButton;
      MaterialButton resendButton = ViewBindings.findChildViewById(rootView, id);
      if (resendButton == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.stornoButton;
      MaterialButton stornoButton = ViewBindings.findChildViewById(rootView, id);
      if (stornoButton == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a LinearLayout; getRoot returns it with that type.
      return new ItemReceiptBinding((LinearLayout) rootView, amount, backofficeSyncedIndicator,
          billNumber, cashierName, closedAt, copyButton, paymentType, previewButton, resendButton,
          status, stornoButton);
    }
    // For example, if the layout has every view up to cashierName but lacks closedAt, the search
    // stops there and the message names closedAt, even if later buttons are also missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
