/*
 * Holds typed references to every widget in the dialog_admin_item layout, whose root is a
 * ScrollView, so callers can read and fill the item form without looking views up themselves.
 * Either inflate overload builds the view tree and hands its root to bind. bind looks up all
 * twenty-five child views by id, throws at the first one that is absent, and otherwise passes them
 * to the private constructor. Because only bind reaches that constructor, every widget field of a
 * built instance is non-null and stays tied to the one tree it was bound to.
 */
package si.fenrelor.next.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import si.fenrelor.next.R;

public final class DialogAdminItemBinding implements ViewBinding {
  /**
   * Root of the bound tree, kept private and exposed only through getRoot; it must really be a
   * ScrollView for the cast in bind to succeed.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final CheckBox activeCheck;

  @NonNull
  public final TextInputEditText barcodeInput;

  @NonNull
  public final Spinner categorySpinner;

  @NonNull
  public final TextInputEditText codeInput;

  @NonNull
  public final TextInputEditText colorInput;

  /**
   * Held as a plain View rather than a widget subtype, as is textColorPreview, so only View
   * methods are reachable on it without a cast.
   */
  @NonNull
  public final View colorPreview;

  @NonNull
  public final TextView itemIdValue;

  @NonNull
  public final ImageView itemImagePreview;

  @NonNull
  public final Spinner itemTypeSpinner;

  @NonNull
  public final TextInputEditText nameInput;

  @NonNull
  public final TextInputEditText noteInput;

  @NonNull
  public final TextInputEditText packageQuantityInput;

  @NonNull
  public final MaterialButton pickColorButton;

  @NonNull
  public final MaterialButton pickTextColorButton;

  @NonNull
  public final TextInputEditText priceInput;

  @NonNull
  public final TextInputEditText purchasePriceInput;

  @NonNull
  public final MaterialButton removeImageButton;

  @NonNull
  public final Spinner requiredInputModeSpinner;

  @NonNull
  public final MaterialButton scanBarcodeButton;

  @NonNull
  public final MaterialButton selectImageButton;

  @NonNull
  public final TextInputEditText sortOrderInput;

  @NonNull
  public final Spinner taxRateSpinner;

  @NonNull
  public final TextInputEditText textColorInput;

  @NonNull
  public final View textColorPreview;

  @NonNull
  public final TextInputEditText unitInput;

  /**
   * Private, so the only way to get an instance is bind, which passes each argument only after
   * checking it for null; the constructor itself stores references and looks nothing up.
   */
  private DialogAdminItemBinding(@NonNull ScrollView rootView, @NonNull CheckBox activeCheck,
      @NonNull TextInputEditText barcodeInput, @NonNull Spinner categorySpinner,
      @NonNull TextInputEditText codeInput, @NonNull TextInputEditText colorInput,
      @NonNull View colorPreview, @NonNull TextView itemIdValue,
      @NonNull ImageView itemImagePreview, @NonNull Spinner itemTypeSpinner,
      @NonNull TextInputEditText nameInput, @NonNull TextInputEditText noteInput,
      @NonNull TextInputEditText packageQuantityInput, @NonNull MaterialButton pickColorButton,
      @NonNull MaterialButton pickTextColorButton, @NonNull TextInputEditText priceInput,
      @NonNull TextInputEditText purchasePriceInput, @NonNull MaterialButton removeImageButton,
      @NonNull Spinner requiredInputModeSpinner, @NonNull MaterialButton scanBarcodeButton,
      @NonNull MaterialButton selectImageButton, @NonNull TextInputEditText sortOrderInput,
      @NonNull Spinner taxRateSpinner, @NonNull TextInputEditText textColorInput,
      @NonNull View textColorPreview, @NonNull TextInputEditText unitInput) {
    this.rootView = rootView;
    this.activeCheck = activeCheck;
    this.barcodeInput = barcodeInput;
    this.categorySpinner = categorySpinner;
    this.codeInput = codeInput;
    this.colorInput = colorInput;
    this.colorPreview = colorPreview;
    this.itemIdValue = itemIdValue;
    this.itemImagePreview = itemImagePreview;
    this.itemTypeSpinner = itemTypeSpinner;
    this.nameInput = nameInput;
    this.noteInput = noteInput;
    this.packageQuantityInput = packageQuantityInput;
    this.pickColorButton = pickColorButton;
    this.pickTextColorButton = pickTextColorButton;
    this.priceInput = priceInput;
    this.purchasePriceInput = purchasePriceInput;
    this.removeImageButton = removeImageButton;
    this.requiredInputModeSpinner = requiredInputModeSpinner;
    this.scanBarcodeButton = scanBarcodeButton;
    this.selectImageButton = selectImageButton;
    this.sortOrderInput = sortOrderInput;
    this.taxRateSpinner = taxRateSpinner;
    this.textColorInput = textColorInput;
    this.textColorPreview = textColorPreview;
    this.unitInput = unitInput;
  }

  /**
   * Returns the ScrollView that bind received, the same object on every call, which is the view to
   * place into a window or parent.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Same as inflating with a null parent and no attach, so the root gets no layout parameters from
   * a container and is returned detached.
   */
  @NonNull
  public static DialogAdminItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against parent so the root's layout parameters can come from it, but always with
   * attachToRoot false, then adds the root by hand when asked. This keeps the inflater returning
   * the layout root rather than the parent, which bind needs. Passing attachToParent true requires
   * a non-null parent, since parent.addView is then called on it.
   */
  @NonNull
  public static DialogAdminItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_admin_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks each required id in alphabetical order against the tree under rootView, and the first
   * missing one leaves the labelled block. For example, if the layout lacked itemIdValue, the six
   * lookups before it succeed, id is left holding R.id.itemIdValue, and the exception names that
   * entry even if later ids are also missing.
   */
  @NonNull
  public static DialogAdminItemBinding bind(@NonNull View rootView) {
    // Declared outside the labelled block so that after a break it still holds the id whose lookup
    // failed.
    int id;
    missingId: {
      // Each step assigns id before its lookup; with the order reversed, the error would name the
      // previous view, which was found.
      id = R.id.activeCheck;
      CheckBox activeCheck = ViewBindings.findChildViewById(rootView, id);
      if (activeCheck == null) {
        break missingId;
      }

      id = R.id.barcodeInput;
      TextInputEditText barcodeInput = ViewBindings.findChildViewById(rootView, id);
      if (barcodeInput == null) {
        break missingId;
      }

      id = R.id.categorySpinner;
      Spinner categorySpinner = ViewBindings.findChildViewById(rootView, id);
      if (categorySpinner == null) {
        break missingId;
      }

      id = R.id.codeInput;
      TextInputEditText codeInput = ViewBindings.findChildViewById(rootView, id);
      if (codeInput == null) {
        break missingId;
      }

      id = R.id.colorInput;
      TextInputEditText colorInput = ViewBindings.findChildViewById(rootView, id);
      if (colorInput == null) {
        break missingId;
      }

      id = R.id.colorPreview;
      View colorPreview = ViewBindings.findChildViewById(rootView, id);
      if (colorPreview == null) {
        break missingId;
      }

      id = R.id.itemIdValue;
      TextView itemIdValue = ViewBindings.findChildViewById(rootView, id);
      if (itemIdValue == null) {
        break missingId;
      }

      id = R.id.itemImagePreview;
      ImageView itemImagePreview = ViewBindings.findChildViewById(rootView, id);
      if (itemImagePreview == null) {
        break missingId;
      }

      id = R.id.itemTypeSpinner;
      Spinner itemTypeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (itemTypeSpinner == null) {
        break missingId;
      }

      id = R.id.nameInput;
      TextInputEditText nameInput = ViewBindings.findChildViewById(rootView, id);
      if (nameInput == null) {
        break missingId;
      }

      id = R.id.noteInput;
      TextInputEditText noteInput = ViewBindings.findChildViewById(rootView, id);
      if (noteInput == null) {
        break missingId;
      }

      id = R.id.packageQuantityInput;
      TextInputEditText packageQuantityInput = ViewBindings.findChildViewById(rootView, id);
      if (packageQuantityInput == null) {
        break missingId;
      }

      id = R.id.pickColorButton;
      MaterialButton pickColorButton = ViewBindings.findChildViewById(rootView, id);
      if (pickColorButton == null) {
        break missingId;
      }

      id = R.id.pickTextColorButton;
      MaterialButton pickTextColorButton = ViewBindings.findChildViewById(rootView, id);
      if (pickTextColorButton == null) {
        break missingId;
      }

      id = R.id.priceInput;
      TextInputEditText priceInput = ViewBindings.findChildViewById(rootView, id);
      if (priceInput == null) {
        break missingId;
      }

      id = R.id.purchasePriceInput;
      TextInputEditText purchasePriceInput = ViewBindings.findChildViewById(rootView, id);
      if (purchasePriceInput == null) {
        break missingId;
      }

      id = R.id.removeImageButton;
      MaterialButton removeImageButton = ViewBindings.findChildViewById(rootView, id);
      if (removeImageButton == null) {
        break missingId;
      }

      id = R.id.requiredInputModeSpinner;
      Spinner requiredInputModeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (requiredInputModeSpinner == null) {
        break missingId;
      }

      id = R.id.scanBarcodeButton;
      MaterialButton scanBarcodeButton = ViewBindings.findChildViewById(rootView, id);
      if (scanBarcodeButton == null) {
        break missingId;
      }

      id = R.id.selectImageButton;
      MaterialButton selectImageButton = ViewBindings.findChildViewById(rootView, id);
      if (selectImageButton == null) {
        break missingId;
      }

      id = R.id.sortOrderInput;
      TextInputEditText sortOrderInput = ViewBindings.findChildViewById(rootView, id);
      if (sortOrderInput == null) {
        break missingId;
      }

      id = R.id.taxRateSpinner;
      Spinner taxRateSpinner = ViewBindings.findChildViewById(rootView, id);
      if (taxRateSpinner == null) {
        break missingId;
      }

      id = R.id.textColorInput;
      TextInputEditText textColorInput = ViewBindings.findChildViewById(rootView, id);
      if (textColorInput == null) {
        break missingId;
      }

      id = R.id.textColorPreview;
      View textColorPreview = ViewBindings.findChildViewById(rootView, id);
      if (textColorPreview == null) {
        break missingId;
      }

      // Last lookup in the sequence, so a missing unitInput is reported only when every other id
      // was found.
      id = R.id.unitInput;
      TextInputEditText unitInput = ViewBindings.findChildViewById(rootView, id);
      if (unitInput == null) {
        break missingId;
      }

      // Reached only when all lookups found a view. The cast throws ClassCastException if the root
      // is not a ScrollView, and because it comes after the lookups, a missing child is reported
      // before a wrong root type.
      return new DialogAdminItemBinding((ScrollView) rootView, activeCheck, barcodeInput,
          categorySpinner, codeInput, colorInput, colorPreview, itemIdValue, itemImagePreview,
          itemTypeSpinner, nameInput, noteInput, packageQuantityInput, pickColorButton,
          pickTextColorButton, priceInput, purchasePriceInput, removeImageButton,
          requiredInputModeSpinner, scanBarcodeButton, selectImageButton, sortOrderInput,
          taxRateSpinner, textColorInput, textColorPreview, unitInput);
    }
    // Resolves the failing id to its full resource name, in the package:type/entry form that
    // Resources returns, for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // A failed bind ends in this exception rather than returning a binding with a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
