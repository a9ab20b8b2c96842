/*
 * Holds typed references to the point-of-sale screen's views: three RecyclerViews, a set of value
 * TextViews, two MaterialCardViews, and several clickable LinearLayouts and MaterialButtons. They
 * come either from inflating R.layout.fragment_pos or from binding a tree that already exists.
 * Both inflate overloads end in bind, which checks each required child in sequence and stops at
 * the first missing one with a NullPointerException naming its resource. summaryChevron and
 * summaryItemCount are the only children looked up without a check, so they can be null on the
 * returned object. Every other field is non-null once bind returns.
 */
package si.fenrelor.next.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import si.fenrelor.next.R;

/**
 * Instances come only from bind; the private constructor just stores the references and runs no
 * checks of its own.
 */
public final class FragmentPosBinding implements ViewBinding {
  /**
   * Private and reachable only through getRoot, which narrows the ViewBinding return type to
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout adminButton;

  @NonNull
  public final RecyclerView cartList;

  @NonNull
  public final MaterialButton cashButton;

  @NonNull
  public final TextView cashierName;

  @NonNull
  public final LinearLayout catalogContainer;

  @NonNull
  public final RecyclerView categoryList;

  @NonNull
  public final LinearLayout clearDraftButton;

  @NonNull
  public final TextView discountValue;

  @NonNull
  public final TextView emptyState;

  @NonNull
  public final LinearLayout historyButton;

  @NonNull
  public final TextView itemsCount;

  @NonNull
  public final LinearLayout orderLinesContainer;

  @NonNull
  public final MaterialCardView orderSummaryCard;

  @NonNull
  public final MaterialButton otherActionsButton;

  @NonNull
  public final MaterialCardView otherActionsCard;

  @NonNull
  public final MaterialButton otherPaymentsButton;

  @NonNull
  public final RecyclerView productGrid;

  @NonNull
  public final TextView subtotalValue;

  /**
   * Nullable because bind never requires it: a layout without this ID leaves the field null rather
   * than failing, so callers must test it before use.
   */
  @Nullable
  public final ImageView summaryChevron;

  /**
   * Same rule as summaryChevron: may be null on a fully bound instance and must be null-checked
   * before use.
   */
  @Nullable
  public final TextView summaryItemCount;

  @NonNull
  public final TextView taxValue;

  @NonNull
  public final MaterialButton terminalButton;

  @NonNull
  public final TextView totalValue;

  /**
   * Parameter order must match the argument list in bind exactly. Many parameters share a type
   * (TextView, LinearLayout, MaterialButton), so a swapped pair would still compile and bind the
   * wrong views.
   */
  private FragmentPosBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout adminButton,
      @NonNull RecyclerView cartList, @NonNull MaterialButton cashButton,
      @NonNull TextView cashierName, @NonNull LinearLayout catalogContainer,
      @NonNull RecyclerView categoryList, @NonNull LinearLayout clearDraftButton,
      @NonNull TextView discountValue, @NonNull TextView emptyState,
      @NonNull LinearLayout historyButton, @NonNull TextView itemsCount,
      @NonNull LinearLayout orderLinesContainer, @NonNull MaterialCardView orderSummaryCard,
      @NonNull MaterialButton otherActionsButton, @NonNull MaterialCardView otherActionsCard,
      @NonNull MaterialButton otherPaymentsButton, @NonNull RecyclerView productGrid,
      @NonNull TextView subtotalValue, @Nullable ImageView summaryChevron,
      @Nullable TextView summaryItemCount, @NonNull TextView taxValue,
      @NonNull MaterialButton terminalButton, @NonNull TextView totalValue) {
    this.rootView = rootView;
    this.adminButton = adminButton;
    this.cartList = cartList;
    this.cashButton = cashButton;
    this.cashierName = cashierName;
    this.catalogContainer = catalogContainer;
    this.categoryList = categoryList;
    this.clearDraftButton = clearDraftButton;
    this.discountValue = discountValue;
    this.emptyState = emptyState;
    this.historyButton = historyButton;
    this.itemsCount = itemsCount;
    this.orderLinesContainer = orderLinesContainer;
    this.orderSummaryCard = orderSummaryCard;
    this.otherActionsButton = otherActionsButton;
    this.otherActionsCard = otherActionsCard;
    this.otherPaymentsButton = otherPaymentsButton;
    this.productGrid = productGrid;
    this.subtotalValue = subtotalValue;
    this.summaryChevron = summaryChevron;
    this.summaryItemCount = summaryItemCount;
    this.taxValue = taxValue;
    this.terminalButton = terminalButton;
    this.totalValue = totalValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPosBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root gets no layout params from a parent and is not attached to
    // anything.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPosBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so that root is the layout's own root, ready for bind; the
    // parent, if any, only supplies layout params.
    View root = inflater.inflate(R.layout.fragment_pos, parent, false);
    if (attachToParent) {
      // Calls addView on parent directly, so attachToParent true requires a non-null parent even
      // though the parameter is marked @Nullable.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPosBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first required view that is missing.
    int id;
    // Each required lookup first assigns its ID to id, so whenever the block breaks, id names the
    // view that was being sought.
    missingId: {
      id = R.id.adminButton;
      LinearLayout adminButton = ViewBindings.findChildViewById(rootView, id);
      if (adminButton == null) {
        break missingId;
      }

      id = R.id.cartList;
      RecyclerView cartList = ViewBindings.findChildViewById(rootView, id);
      if (cartList == null) {
        break missingId;
      }

      id = R.id.cashButton;
      MaterialButton cashButton = ViewBindings.findChildViewById(rootView, id);
      if (cashButton == null) {
        break missingId;
      }

      id = R.id.cashierName;
      TextView cashierName = ViewBindings.findChildViewById(rootView, id);
      if (cashierName == null) {
        break missingId;
      }

      id = R.id.catalogContainer;
      LinearLayout catalogContainer = ViewBindings.findChildViewById(rootView, id);
      if (catalogContainer == null) {
        break missingId;
      }

      id = R.id.categoryList;
      RecyclerView categoryList = ViewBindings.findChildViewById(rootView, id);
      if (categoryList == null) {
        break missingId;
      }

      id = R.id.clearDraftButton;
      LinearLayout clearDraftButton = ViewBindings.findChildViewById(rootView, id);
      if (clearDraftButton == null) {
        break missingId;
      }

      id = R.id.discountValue;
      TextView discountValue = ViewBindings.findChildViewById(rootView, id);
      if (discountValue == null) {
        break missingId;
      }

      id = R.id.emptyState;
      TextView emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.historyButton;
      LinearLayout historyButton = ViewBindings.findChildViewById(rootView, id);
      if (historyButton == null) {
        break missingId;
      }

      id = R.id.itemsCount;
      TextView itemsCount = ViewBindings.findChildViewById(rootView, id);
      if (itemsCount == null) {
        break missingId;
      }

      id = R.id.orderLinesContainer;
      LinearLayout orderLinesContainer = ViewBindings.findChildViewById(rootView, id);
      if (orderLinesContainer == null) {
        break missingId;
      }

      id = R.id.orderSummaryCard;
      MaterialCardView orderSummaryCard = ViewBindings.findChildViewById(rootView, id);
      if (orderSummaryCard == null) {
        break missingId;
      }

      id = R.id.otherActionsButton;
      MaterialButton otherActionsButton = ViewBindings.findChildViewById(rootView, id);
      if (otherActionsButton == null) {
        break missingId;
      }

      id = R.id.otherActionsCard;
      MaterialCardView otherActionsCard = ViewBindings.findChildViewById(rootView, id);
      if (otherActionsCard == null) {
        break missingId;
      }

      id = R.id.otherPaymentsButton;
      MaterialButton otherPaymentsButton = ViewBindings.findChildViewById(rootView, id);
      if (otherPaymentsButton == null) {
        break missingId;
      }

      id = R.id.productGrid;
      RecyclerView productGrid = ViewBindings.findChildViewById(rootView, id);
      if (productGrid == null) {
        break missingId;
      }

      id = R.id.subtotalValue;
      TextView subtotalValue = ViewBindings.findChildViewById(rootView, id);
      if (subtotalValue == null) {
        break missingId;
      }

      // Optional views: present only in some layout variants.
      ImageView summaryChevron = ViewBindings.findChildViewById(rootView, R.id.summaryChevron);

      // Neither optional lookup assigns id or breaks; a null result goes straight to the
      // constructor, and id still holds R.id.subtotalValue until taxValue is reached.
      TextView summaryItemCount = ViewBindings.findChildViewById(rootView, R.id.summaryItemCount);

      // Checking resumes after the optional pair. If taxValue is missing, the error names
      // taxValue, and the two optional views are never reported whether or not they exist.
      id = R.id.taxValue;
      TextView taxValue = ViewBindings.findChildViewById(rootView, id);
      if (taxValue == null) {
        break missingId;
      }

      id = R.id.terminalButton;
      MaterialButton terminalButton = ViewBindings.findChildViewById(rootView, id);
      if (terminalButton == null) {
        break missingId;
      }

      id = R.id.totalValue;
      TextView totalValue = ViewBindings.findChildViewById(rootView, id);
      if (totalValue == null) {
        break missingId;
      }

      // The cast needs the passed root to be a LinearLayout; any other root type throws
      // ClassCastException here, after all required lookups have passed.
      return new FragmentPosBinding((LinearLayout) rootView, adminButton, cartList, cashButton,
          cashierName, catalogContainer, categoryList, clearDraftButton, discountValue, emptyState,
          historyButton, itemsCount, orderLinesContainer, orderSummaryCard, otherActionsButton,
          otherActionsCard, otherPaymentsButton, productGrid, subtotalValue, summaryChevron,
          summaryItemCount, taxValue, terminalButton, totalValue);
    }
    // Only the first missing view is reported. For example, if every view through emptyState
    // exists but historyButton and itemsCount are both absent, id is R.id.historyButton, and
    // itemsCount surfaces only once historyButton is present.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
