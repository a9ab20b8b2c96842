/*
 * Binds the dialog_receipt_preview layout. inflate builds the views and hands the root to bind,
 * which finds eight required children under a NestedScrollView root and passes them to the private
 * constructor. The result exposes three ImageViews, four TextViews and one LinearLayout as final
 * public fields. All of them are non-null because bind throws before construction if any lookup
 * fails. Either inflate overload, or a direct bind on an existing tree, yields the same kind of
 * instance.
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
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import si.fenrelor.next.R;

public final class DialogReceiptPreviewBinding implements ViewBinding {
    /**
     * The cast in bind fixes the root type, so getRoot returns a NestedScrollView without a
     * further cast.
     */
    private final NestedScrollView rootView;

    @NonNull 
    public final ImageView eorQrImage;

    @NonNull 
    public final TextView eorValue;

    /**
     * fiscalIdentifiers is found by id like the other views. Its own children are not held by this
     * binding.
     */
    @NonNull 
    public final LinearLayout fiscalIdentifiers;

    @NonNull 
    public final TextView previewText;

    @NonNull 
    public final TextView qrCaption;

    @NonNull 
    public final ImageView qrImage;

    @NonNull 
    public final ImageView zoiQrImage;

    @NonNull 
    public final TextView zoiValue;

    private DialogReceiptPreviewBinding(NestedScrollView rootView, ImageView eorQrImage,
            TextView eorValue, LinearLayout fiscalIdentifiers, TextView previewText,
            TextView qrCaption, ImageView qrImage, ImageView zoiQrImage, TextView zoiValue) {
        this.rootView = rootView;
        this.eorQrImage = eorQrImage;
        this.eorValue = eorValue;
        this.fiscalIdentifiers = fiscalIdentifiers;
        this.previewText = previewText;
        this.qrCaption = qrCaption;
        this.qrImage = qrImage;
        this.zoiQrImage = zoiQrImage;
        this.zoiValue = zoiValue;
    }

    @Override
    @NonNull
    public NestedScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogReceiptPreviewBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogReceiptPreviewBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // With attachToRoot false, a non-null parent supplies layout params while the return value
        // stays the inflated root, which bind needs. Passing attachToParent true with a null
        // parent fails at addView.
        View root = inflater.inflate(R.layout.dialog_receipt_preview, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogReceiptPreviewBinding bind(@NonNull View rootView) {
        // Looks up each required view in turn; the first missing id is reported.
        int id;
        // id is reassigned before every lookup, so after any break it names the view that came
        // back null. Lookups follow alphabetical id order, so eorQrImage is checked first and
        // zoiValue last.
        missingId: {
            id = R.id.eorQrImage;
            ImageView eorQrImage = ViewBindings.findChildViewById(rootView, id);
            if (eorQrImage == null) {
                break missingId;
            }

            id = R.id.eorValue;
            TextView eorValue = ViewBindings.findChildViewById(rootView, id);
            if (eorValue == null) {
                break missingId;
            }

            id = R.id.fiscalIdentifiers;
            LinearLayout fiscalIdentifiers = ViewBindings.findChildViewById(rootView, id);
            if (fiscalIdentifiers == null) {
                break missingId;
            }

            id = R.id.previewText;
            TextView previewText = ViewBindings.findChildViewById(rootView, id);
            if (previewText == null) {
                break missingId;
            }

            id = R.id.qrCaption;
            TextView qrCaption = ViewBindings.findChildViewById(rootView, id);
            if (qrCaption == null) {
                break missingId;
            }

            id = R.id.qrImage;
            ImageView qrImage = ViewBindings.findChildViewById(rootView, id);
            if (qrImage == null) {
                break missingId;
            }

            id = R.id.zoiQrImage;
            ImageView zoiQrImage = ViewBindings.findChildViewById(rootView, id);
            if (zoiQrImage == null) {
                break missingId;
            }

            id = R.id.zoiValue;
            TextView zoiValue = ViewBindings.findChildViewById(rootView, id);
            if (zoiValue == null) {
                break missingId;
            }

            // Reached only when all eight views exist. A root that is not a NestedScrollView fails
            // this cast with ClassCastException instead of producing the missing-view message.
            return new DialogReceiptPreviewBinding((NestedScrollView) rootView, eorQrImage, eorValue,
                    fiscalIdentifiers, previewText, qrCaption, qrImage, zoiQrImage, zoiValue);
        }
        // Example: if both qrCaption and zoiValue are absent, the break happens at qrCaption, so
        // only its resource name appears in the NullPointerException message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
