/*
 * Binds the dialog_split_payment layout to typed references under a LinearLayout root. inflate
 * builds the view tree and passes the root to bind, which looks up fifteen children by id and
 * hands them to the private constructor: nine Buttons, three TextViews, two LinearLayouts and one
 * EditText. bind throws on the first absent id, so every public field of a returned binding is
 * non-null. The binding sets no text, input type or click handlers, so reading the input and
 * updating the labels is left to whoever holds the instance.
 */
package si.fenrelor.next.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import si.fenrelor.next.R;

public final class DialogSplitPaymentBinding implements ViewBinding {
    /**
     * The cast in bind fixes this as a LinearLayout. A root of another ViewGroup type fails at
     * that cast, after all child lookups have succeeded.
     */
    private final LinearLayout rootView;

    @NonNull 
    public final Button cancelPaymentButton;

    /**
     * The six cashQuick amount buttons and the clear button are separate fields with no grouping
     * beyond the Button type, so code that treats them as a set must name each one.
     */
    @NonNull 
    public final Button cashQuick100Button;

    @NonNull 
    public final Button cashQuick10Button;

    @NonNull 
    public final Button cashQuick200Button;

    @NonNull 
    public final Button cashQuick20Button;

    @NonNull 
    public final Button cashQuick50Button;

    @NonNull 
    public final Button cashQuick5Button;

    @NonNull 
    public final Button cashQuickClearButton;

    /**
     * Bound as a plain LinearLayout. Children added to it at run time are not tracked by this
     * binding.
     */
    @NonNull 
    public final LinearLayout cashSectionContainer;

    @NonNull 
    public final TextView changeAmountLabel;

    @NonNull 
    public final Button finishPaymentButton;

    @NonNull 
    public final LinearLayout paymentRowsContainer;

    /**
     * Declared as EditText, so callers get getText returning an Editable without a cast.
     */
    @NonNull 
    public final EditText receivedCashInput;

    @NonNull 
    public final TextView remainingAmountLabel;

    @NonNull 
    public final TextView totalAmountLabel;

    /**
     * Fifteen child parameters follow the root in field order, and only bind calls this with
     * arguments already checked for null. Nine Button parameters sit among them, so swapping two
     * would still compile and silently bind the wrong view.
     */
    private DialogSplitPaymentBinding(LinearLayout rootView, Button cancelPaymentButton,
            Button cashQuick100Button, Button cashQuick10Button, Button cashQuick200Button,
            Button cashQuick20Button, Button cashQuick50Button, Button cashQuick5Button,
            Button cashQuickClearButton, LinearLayout cashSectionContainer,
            TextView changeAmountLabel, Button finishPaymentButton,
            LinearLayout paymentRowsContainer, EditText receivedCashInput,
            TextView remainingAmountLabel, TextView totalAmountLabel) {
        this.rootView = rootView;
        this.cancelPaymentButton = cancelPaymentButton;
        this.cashQuick100Button = cashQuick100Button;
        this.cashQuick10Button = cashQuick10Button;
        this.cashQuick200Button = cashQuick200Button;
        this.cashQuick20Button = cashQuick20Button;
        this.cashQuick50Button = cashQuick50Button;
        this.cashQuick5Button = cashQuick5Button;
        this.cashQuickClearButton = cashQuickClearButton;
        this.cashSectionContainer = cashSectionContainer;
        this.changeAmountLabel = changeAmountLabel;
        this.finishPaymentButton = finishPaymentButton;
        this.paymentRowsContainer = paymentRowsContainer;
        this.receivedCashInput = receivedCashInput;
        this.remainingAmountLabel = remainingAmountLabel;
        this.totalAmountLabel = totalAmountLabel;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogSplitPaymentBinding inflate(@NonNull LayoutInflater inflater) {
        // Convenience form with no parent: the root gets no parent layout params and is not
        // attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogSplitPaymentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false so inflate returns the root, not the parent. A non-null parent
        // still supplies layout params, and attaching is a separate addView that needs parent to
        // be non-null.
        View root = inflater.inflate(R.layout.dialog_split_payment, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogSplitPaymentBinding bind(@NonNull View rootView) {
        // Looks up each required view in turn; the first missing id is reported.
        int id;
        // Lookups run in string order of the id names, so cashQuick100Button is tried before
        // cashQuick10Button and cashQuick5Button after cashQuick50Button. id is set before each
        // call, so a break leaves it on the failing view.
        missingId: {
            id = R.id.cancelPaymentButton;
            Button cancelPaymentButton = ViewBindings.findChildViewById(rootView, id);
            if (cancelPaymentButton == null) {
                break missingId;
            }

            id = R.id.cashQuick100Button;
            Button cashQuick100Button = ViewBindings.findChildViewById(rootView, id);
            if (cashQuick100Button == null) {
                break missingId;
            }

            id = R.id.cashQuick10Button;
            Button cashQuick10Button = ViewBindings.findChildViewById(rootView, id);
            if (cashQuick10Button == null) {
                break missingId;
            }

            id = R.id.cashQuick200Button;
            Button cashQuick200Button = ViewBindings.findChildViewById(rootView, id);
            if (cashQuick200Button == null) {
                break missingId;
            }

            id = R.id.cashQuick20Button;
            Button cashQuick20Button = ViewBindings.findChildViewById(rootView, id);
            if (cashQuick20Button == null) {
                break missingId;
            }

            id = R.id.cashQuick50Button;
            Button cashQuick50Button = ViewBindings.findChildViewById(rootView, id);
            if (cashQuick50Button == null) {
                break missingId;
            }

            id = R.id.cashQuick5Button;
            Button cashQuick5Button = ViewBindings.findChildViewById(rootView, id);
            if (cashQuick5Button == null) {
                break missingId;
            }

            id = R.id.cashQuickClearButton;
            Button cashQuickClearButton = ViewBindings.findChildViewById(rootView, id);
            if (cashQuickClearButton == null) {
                break missingId;
            }

            id = R.id.cashSectionContainer;
            LinearLayout cashSectionContainer = ViewBindings.findChildViewById(rootView, id);
            if (cashSectionContainer == null) {
                break missingId;
            }

            id = R.id.changeAmountLabel;
            TextView changeAmountLabel = ViewBindings.findChildViewById(rootView, id);
            if (changeAmountLabel == null) {
                break missingId;
            }

            id = R.id.finishPaymentButton;
            Button finishPaymentButton = ViewBindings.findChildViewById(rootView, id);
            if (finishPaymentButton == null) {
                break missingId;
            }

            id = R.id.paymentRowsContainer;
            LinearLayout paymentRowsContainer = ViewBindings.findChildViewById(rootView, id);
            if (paymentRowsContainer == null) {
                break missingId;
            }

            id = R.id.receivedCashInput;
            // The generic lookup result is cast to EditText on assignment, so a view of another
            // class under this id throws ClassCastException here rather than reaching the
            // missing-view message.
            EditText receivedCashInput = ViewBindings.findChildViewById(rootView, id);
            if (receivedCashInput == null) {
                break missingId;
            }

            id = R.id.remainingAmountLabel;
            TextView remainingAmountLabel = ViewBindings.findChildViewById(rootView, id);
            if (remainingAmountLabel == null) {
                break missingId;
            }

            id = R.id.totalAmountLabel;
            TextView totalAmountLabel = ViewBindings.findChildViewById(rootView, id);
            if (totalAmountLabel == null) {
                break missingId;
            }

            // Reached only once all fifteen views are found. The cast of the root to LinearLayout
            // happens here, last.
            return new DialogSplitPaymentBinding((LinearLayout) rootView, cancelPaymentButton,
                    cashQuick100Button, cashQuick10Button, cashQuick200Button, cashQuick20Button,
                    cashQuick50Button, cashQuick5Button, cashQuickClearButton, cashSectionContainer,
                    changeAmountLabel, finishPaymentButton, paymentRowsContainer, receivedCashInput,
                    remainingAmountLabel, totalAmountLabel);
        }
        // Example: with only totalAmountLabel absent, every earlier lookup succeeds, id ends as
        // R.id.totalAmountLabel, and the exception message ends with that id's resource name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
