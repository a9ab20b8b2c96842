/*
 * Binds the item_user layout so the user list can set a cashier's name and code on each card.
 * inflate always ends in bind, which requires the userCode and userName children, in that order,
 * and throws naming the first one it cannot find.
 */
package si.fenrelor.next.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import si.fenrelor.next.R;

/**
 * Holds the views of R.layout.item_user: a MaterialCardView root with the cashier's name and code.
 */
public final class ItemUserBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView userCode;

  @NonNull
  public final TextView userName;

  private ItemUserBinding(@NonNull MaterialCardView rootView, @NonNull TextView userCode,
      @NonNull TextView userName) {
    this.rootView = rootView;
    this.userCode = userCode;
    this.userName = userName;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemUserBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemUserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent gives the card its layout params, but the card is attached only when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.item_user, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemUserBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.userCode;
      TextView userCode = ViewBindings.findChildViewById(rootView, id);
      if (userCode == null) {
        break missingId;
      }

      id = R.id.userName;
      TextView userName = ViewBindings.findChildViewById(rootView, id);
      if (userName == null) {
        break missingId;
      }

      // The cast requires the root to be a MaterialCardView, which getRoot then returns without
      // further casting.
      return new ItemUserBinding((MaterialCardView) rootView, userCode, userName);
    }
    // For example, if userCode exists but userName does not, id is R.id.userName here and the
    // message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
