/*
 * Binds the fragment_history layout to typed fields: a receipt RecyclerView, a progress bar, an
 * empty-state text, invoiceFilterInput with invoiceFilterLayout, and several MaterialButtons.
 * inflate builds the tree and hands its root to bind, and bind resolves the 11 ids in alphabetical
 * order before passing them to the private constructor, whose public final fields callers then
 * use. getRoot returns the LinearLayout root. A missing id stops construction with an exception
 * that names it.
 */
package si.fenrelor.next.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import si.fenrelor.next.R;

/**
 * An instance is valid only for the tree it was bound from; its final fields are never pointed at
 * other views.
 */
public final class FragmentHistoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton backofficeSyncButton;

  @NonNull
  public final MaterialButton clearFiltersButton;

  @NonNull
  public final TextView emptyState;

  @NonNull
  public final MaterialButton fromDateButton;

  /**
   * Stored apart from invoiceFilterLayout, and bind looks each one up by its own id, so both need
   * an id in the layout.
   */
  @NonNull
  public final TextInputEditText invoiceFilterInput;

  @NonNull
  public final TextInputLayout invoiceFilterLayout;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final RecyclerView receiptList;

  @NonNull
  public final MaterialButton refreshButton;

  @NonNull
  public final MaterialButton reportButton;

  @NonNull
  public final MaterialButton toDateButton;

  /**
   * Private, so instances come only from bind; several neighbouring parameters are
   * MaterialButtons, so a reordering would compile and silently swap buttons.
   */
  private FragmentHistoryBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton backofficeSyncButton, @NonNull MaterialButton clearFiltersButton,
      @NonNull TextView emptyState, @NonNull MaterialButton fromDateButton,
      @NonNull TextInputEditText invoiceFilterInput,
      @NonNull TextInputLayout invoiceFilterLayout, @NonNull ProgressBar progress,
      @NonNull RecyclerView receiptList, @NonNull MaterialButton refreshButton,
      @NonNull MaterialButton reportButton, @NonNull MaterialButton toDateButton) {
    this.rootView = rootView;
    this.backofficeSyncButton = backofficeSyncButton;
    this.clearFiltersButton = clearFiltersButton;
    this.emptyState = emptyState;
    this.fromDateButton = fromDateButton;
    this.invoiceFilterInput = invoiceFilterInput;
    this.invoiceFilterLayout = invoiceFilterLayout;
    this.progress = progress;
    this.receiptList = receiptList;
    this.refreshButton = refreshButton;
    this.reportButton = reportButton;
    this.toDateButton = toDateButton;
  }

  /**
   * Returns the LinearLayout root that the caller puts on screen; the children are reached through
   * the fields.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Uses a null parent, which leaves the root unattached, with no parent to resolve its layout
   * parameters against.
   */
  @NonNull
  public static FragmentHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that inflate returns the layout's own root rather than parent,
    // which is the view bind must receive.
    View root = inflater.inflate(R.layout.fragment_history, parent, false);
    // Requires a non-null parent; attaching happens before bind, so a root attached here stays
    // attached if bind throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * A root that is not a LinearLayout fails the cast only after all 11 lookups have succeeded.
   */
  @NonNull
  public static FragmentHistoryBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.backofficeSyncButton;
      MaterialButton backofficeSyncButton = ViewBindings.findChildViewById(rootView, id);
      if (backofficeSyncButton == null) {
        break missingId;
      }

      id = R.id.clearFiltersButton;
      MaterialButton clearFiltersButton = ViewBindings.findChildViewById(rootView, id);
      if (clearFiltersButton == null) {
        break missingId;
      }

      id = R.id.emptyState;
      TextView emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.fromDateButton;
      MaterialButton fromDateButton = ViewBindings.findChildViewById(rootView, id);
      if (fromDateButton == null) {
        break missingId;
      }

      id = R.id.invoiceFilterInput;
      // The declared type is checked by an implicit cast on assignment, so a view with this id but
      // of another class throws ClassCastException instead of taking the missing-id path.
      TextInputEditText invoiceFilterInput = ViewBindings.findChildViewById(rootView, id);
      if (invoiceFilterInput == null) {
        break missingId;
      }

      id = R.id.invoiceFilterLayout;
      TextInputLayout invoiceFilterLayout = ViewBindings.findChildViewById(rootView, id);
      if (invoiceFilterLayout == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.receiptList;
      RecyclerView receiptList = ViewBindings.findChildViewById(rootView, id);
      if (receiptList == null) {
        break missingId;
      }

      id = R.id.refreshButton;
      MaterialButton refreshButton = ViewBindings.findChildViewById(rootView, id);
      if (refreshButton == null) {
        break missingId;
      }

      id = R.id.reportButton;
      MaterialButton reportButton = ViewBindings.findChildViewById(rootView, id);
      if (reportButton == null) {
        break missingId;
      }

      id = R.id.toDateButton;
      MaterialButton toDateButton = ViewBindings.findChildViewById(rootView, id);
      if (toDateButton == null) {
        break missingId;
      }

      // Reached only when all 11 lookups returned views, so the constructor never receives null.
      return new FragmentHistoryBinding((LinearLayout) rootView, backofficeSyncButton,
          clearFiltersButton, emptyState, fromDateButton, invoiceFilterInput, invoiceFilterLayout,
          progress, receiptList, refreshButton, reportButton, toDateButton);
    }
    // id still names the view that was not found, which gives for example
    // "si.fenrelor.next:id/toDateButton".
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means bind never returns null, and callers may use every field without a null
    // check.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
