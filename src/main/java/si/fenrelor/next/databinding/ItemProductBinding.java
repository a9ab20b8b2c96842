/*
 * Binds the item_product layout so the product grid adapter can set the image, name, price and
 * overlay of one tile through typed fields. Both inflate overloads end in bind, which checks the
 * four children in a fixed order and builds the binding only if all exist. The first one missing
 * stops the lookup, and the exception names it.
 */
package si.fenrelor.next.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import si.fenrelor.next.R;

/**
 * Typed handles for the item_product layout. The root is a MaterialCardView whose height the
 * adapter sets to fit the grid rows.
 */
public final class ItemProductBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageView productImage;

  @NonNull
  public final TextView productName;

  /**
   * Typed as a plain View, so only generic View properties such as visibility or background are
   * reachable on the overlay without a cast.
   */
  @NonNull
  public final View productOverlay;

  @NonNull
  public final TextView productPrice;

  private ItemProductBinding(@NonNull MaterialCardView rootView, @NonNull ImageView productImage,
      @NonNull TextView productName, @NonNull View productOverlay,
      @NonNull TextView productPrice) {
    this.rootView = rootView;
    this.productImage = productImage;
    this.productName = productName;
    this.productOverlay = productOverlay;
    this.productPrice = productPrice;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemProductBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemProductBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params for the card root, but attaching is done only by the
    // addView below when requested.
    View root = inflater.inflate(R.layout.item_product, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemProductBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before each lookup, so on break it holds the first missing ID; the search
    // order is productImage, productName, productOverlay, productPrice.
    missingId: {
      id = R.id.productImage;
      ImageView productImage = ViewBindings.findChildViewById(rootView, id);
      if (productImage == null) {
        break missingId;
      }

      id = R.id.productName;
      TextView productName = ViewBindings.findChildViewById(rootView, id);
      if (productName == null) {
        break missingId;
      }

      id = R.id.productOverlay;
      View productOverlay = ViewBindings.findChildViewById(rootView, id);
      if (productOverlay == null) {
        break missingId;
      }

      id = R.id.productPrice;
      TextView productPrice = ViewBindings.findChildViewById(rootView, id);
      if (productPrice == null) {
        break missingId;
      }

      // The root must be a MaterialCardView for this cast to succeed.
      return new ItemProductBinding((MaterialCardView) rootView, productImage, productName,
          productOverlay, productPrice);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
