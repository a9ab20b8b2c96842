/*
 * Binds the report options dialog, whose root is a LinearLayout holding daily, monthly and range
 * buttons and an include-items check box. inflate builds the view tree and defers to bind. bind
 * looks up each of the four views by id and builds the binding only when all of them are found;
 * otherwise it throws a NullPointerException naming the first id not found.
 */
package si.fenrelor.next.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;

import si.fenrelor.next.R;

public final class DialogHistoryReportOptionsBinding implements ViewBinding {
  /**
   * Typed as LinearLayout, unlike the ScrollView roots of the neighbouring dialog bindings; the
   * cast in bind enforces this type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton reportDailyButton;

  @NonNull
  public final MaterialCheckBox reportIncludeItemsCheck;

  @NonNull
  public final MaterialButton reportMonthlyButton;

  @NonNull
  public final MaterialButton reportRangeButton;

  private DialogHistoryReportOptionsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton reportDailyButton,
      @NonNull MaterialCheckBox reportIncludeItemsCheck,
      @NonNull MaterialButton reportMonthlyButton, @NonNull MaterialButton reportRangeButton) {
    this.rootView = rootView;
    this.reportDailyButton = reportDailyButton;
    this.reportIncludeItemsCheck = reportIncludeItemsCheck;
    this.reportMonthlyButton = reportMonthlyButton;
    this.reportRangeButton = reportRangeButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogHistoryReportOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogHistoryReportOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Uses the parent only for layout params; the real attach is the addView call below, which
    // requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_history_report_options, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogHistoryReportOptionsBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view id so a missing view can be reported by name.
    int id;
    // Lookups run in the order daily, include-items, monthly, range. If, for example,
    // reportMonthlyButton is absent, the break leaves id at R.id.reportMonthlyButton, and
    // reportRangeButton is never searched.
    missingId: {
      id = R.id.reportDailyButton;
      MaterialButton reportDailyButton = ViewBindings.findChildViewById(rootView, id);
      if (reportDailyButton == null) {
        break missingId;
      }

      id = R.id.reportIncludeItemsCheck;
      MaterialCheckBox reportIncludeItemsCheck = ViewBindings.findChildViewById(rootView, id);
      if (reportIncludeItemsCheck == null) {
        break missingId;
      }

      id = R.id.reportMonthlyButton;
      MaterialButton reportMonthlyButton = ViewBindings.findChildViewById(rootView, id);
      if (reportMonthlyButton == null) {
        break missingId;
      }

      id = R.id.reportRangeButton;
      MaterialButton reportRangeButton = ViewBindings.findChildViewById(rootView, id);
      if (reportRangeButton == null) {
        break missingId;
      }

      // Reached only after all four lookups succeed; the cast throws ClassCastException if the
      // inflated root is not a LinearLayout.
      return new DialogHistoryReportOptionsBinding((LinearLayout) rootView, reportDailyButton,
          reportIncludeItemsCheck, reportMonthlyButton, reportRangeButton);
    }
    // The resource name makes the error readable, for example package:id/reportRangeButton,
    // instead of a bare integer id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
