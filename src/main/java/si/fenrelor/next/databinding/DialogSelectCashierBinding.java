/*
 * Binds the dialog_select_cashier layout to a LinearLayout root holding a MaterialButton, a
 * TextView and a RecyclerView. inflate creates the views and delegates to bind, which finds the
 * three children by id and throws if any is absent, so a constructed binding has no null field.
 */
package si.fenrelor.next.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import si.fenrelor.next.R;

public final class DialogSelectCashierBinding implements ViewBinding {
    private final LinearLayout rootView;

    @NonNull 
    public final MaterialButton cancelButton;

    @NonNull 
    public final TextView cashierCount;

    /**
     * Only the RecyclerView reference is exposed. No adapter or layout manager is set on it here.
     */
    @NonNull 
    public final RecyclerView cashierList;

    private DialogSelectCashierBinding(LinearLayout rootView, MaterialButton cancelButton,
            TextView cashierCount, RecyclerView cashierList) {
        this.rootView = rootView;
        this.cancelButton = cancelButton;
        this.cashierCount = cashierCount;
        this.cashierList = cashierList;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogSelectCashierBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogSelectCashierBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot false keeps the inflated root as the return value, and the parent only
        // lends layout params. addView runs only on request and then needs a non-null parent.
        View root = inflater.inflate(R.layout.dialog_select_cashier, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogSelectCashierBinding bind(@NonNull View rootView) {
        // Looks up each required view in turn; the first missing id is reported.
        int id;
        // Lookup order is cancelButton, cashierCount, cashierList. If cashierCount and cashierList
        // are both missing, id is left at R.id.cashierCount when the block exits, so that name is
        // reported.
        missingId: {
            id = R.id.cancelButton;
            MaterialButton cancelButton = ViewBindings.findChildViewById(rootView, id);
            if (cancelButton == null) {
                break missingId;
            }

            id = R.id.cashierCount;
            TextView cashierCount = ViewBindings.findChildViewById(rootView, id);
            if (cashierCount == null) {
                break missingId;
            }

            id = R.id.cashierList;
            RecyclerView cashierList = ViewBindings.findChildViewById(rootView, id);
            if (cashierList == null) {
                break missingId;
            }

            return new DialogSelectCashierBinding((LinearLayout) rootView, cancelButton, cashierCount,
                    cashierList);
        }
        // getResourceName turns the numeric id into its package:id/name string for the message.
        // The exception thrown is a NullPointerException, not a resource error.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
