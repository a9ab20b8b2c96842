/*
 * Binds the dialog_pos_other_actions layout to typed references. Both inflate methods build the
 * view tree and end in bind, and callers may also call bind directly on a tree they already
 * inflated. bind finds ten MaterialButtons by id under a GridLayout root and passes them to the
 * private constructor. It throws before construction if any lookup fails, so every public field of
 * a returned binding is non-null. The binding attaches no listeners and only holds references for
 * the caller to wire up.
 */
package si.fenrelor.next.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import si.fenrelor.next.R;

public final class DialogPosOtherActionsBinding implements ViewBinding {
    /**
     * Typed as GridLayout so getRoot needs no cast. bind casts the view it receives, so a root of
     * any other class fails there with ClassCastException.
     */
    private final GridLayout rootView;

    /**
     * Public and final, so callers read each button directly, and it cannot be replaced after
     * construction.
     */
    @NonNull 
    public final MaterialButton addCustomerButton;

    @NonNull 
    public final MaterialButton emptyAction02;

    @NonNull 
    public final MaterialButton emptyAction03;

    @NonNull 
    public final MaterialButton emptyAction04;

    @NonNull 
    public final MaterialButton emptyAction05;

    @NonNull 
    public final MaterialButton emptyAction06;

    @NonNull 
    public final MaterialButton emptyAction07;

    @NonNull 
    public final MaterialButton emptyAction08;

    @NonNull 
    public final MaterialButton emptyAction09;

    /**
     * Private, so bind is the only way to build an instance, and every argument has already been
     * checked for null.
     */
    private DialogPosOtherActionsBinding(GridLayout rootView, MaterialButton addCustomerButton,
            MaterialButton emptyAction02, MaterialButton emptyAction03,
            MaterialButton emptyAction04, MaterialButton emptyAction05,
            MaterialButton emptyAction06, MaterialButton emptyAction07,
            MaterialButton emptyAction08, MaterialButton emptyAction09) {
        this.rootView = rootView;
        this.addCustomerButton = addCustomerButton;
        this.emptyAction02 = emptyAction02;
        this.emptyAction03 = emptyAction03;
        this.emptyAction04 = emptyAction04;
        this.emptyAction05 = emptyAction05;
        this.emptyAction06 = emptyAction06;
        this.emptyAction07 = emptyAction07;
        this.emptyAction08 = emptyAction08;
        this.emptyAction09 = emptyAction09;
    }

    @Override
    @NonNull
    public GridLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogPosOtherActionsBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes a null parent, so no parent layout params reach the root and nothing is attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogPosOtherActionsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false so inflate returns the inflated root rather than the parent. A
        // non-null parent still supplies layout params, and attaching is done separately by
        // addView.
        View root = inflater.inflate(R.layout.dialog_pos_other_actions, parent, false);
        // When attachToParent is true the parent must be non-null, because addView is called on
        // it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogPosOtherActionsBinding bind(@NonNull View rootView) {
        // Looks up each required view in turn; the first missing id is reported.
        int id;
        // id is set before each lookup, so a break out of this block leaves it naming the view
        // that came back null. The lookups run in alphabetical order of the id names.
        missingId: {
            id = R.id.addCustomerButton;
            MaterialButton addCustomerButton = ViewBindings.findChildViewById(rootView, id);
            if (addCustomerButton == null) {
                break missingId;
            }

            id = R.id.emptyAction02;
            MaterialButton emptyAction02 = ViewBindings.findChildViewById(rootView, id);
            if (emptyAction02 == null) {
                break missingId;
            }

            id = R.id.emptyAction03;
            MaterialButton emptyAction03 = ViewBindings.findChildViewById(rootView, id);
            if (emptyAction03 == null) {
                break missingId;
            }

            id = R.id.emptyAction04;
            MaterialButton emptyAction04 = ViewBindings.findChildViewById(rootView, id);
            if (emptyAction04 == null) {
                break missingId;
            }

            id = R.id.emptyAction05;
            MaterialButton emptyAction05 = ViewBindings.findChildViewById(rootView, id);
            if (emptyAction05 == null) {
                break missingId;
            }

            id = R.id.emptyAction06;
            MaterialButton emptyAction06 = ViewBindings.findChildViewById(rootView, id);
            if (emptyAction06 == null) {
                break missingId;
            }

            id = R.id.emptyAction07;
            MaterialButton emptyAction07 = ViewBindings.findChildViewById(rootView, id);
            if (emptyAction07 == null) {
                break missingId;
            }

            id = R.id.emptyAction08;
            MaterialButton emptyAction08 = ViewBindings.findChildViewById(rootView, id);
            if (emptyAction08 == null) {
                break missingId;
            }

            id = R.id.emptyAction09;
            MaterialButton emptyAction09 = ViewBindings.findChildViewById(rootView, id);
            if (emptyAction09 == null) {
                break missingId;
            }

            // Reached only when all ten buttons were found. The cast to GridLayout is the only
            // check made on the root itself.
            return new DialogPosOtherActionsBinding((GridLayout) rootView, addCustomerButton,
                    emptyAction02, emptyAction03, emptyAction04, emptyAction05, emptyAction06,
                    emptyAction07, emptyAction08, emptyAction09);
        }
        // Example: with emptyAction05 absent, id still holds R.id.emptyAction05 at the break.
        // getResourceName turns it into its package:id/name string, which ends the message. The
        // buttons found before the gap are discarded with the failed call.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
