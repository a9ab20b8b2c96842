/*
 * Holds typed references to one card view inflated from R.layout.item_admin_entry, or bound to an
 * existing one: two MaterialButtons and two TextViews. Both inflate overloads end in bind, which
 * requires all four children in the order deleteButton, editButton, subtitle, title. The first
 * missing one stops binding with a NullPointerException naming its resource.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import si.fenrelor.next.R;

public final class ItemAdminEntryBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton deleteButton;

  @NonNull
  public final MaterialButton editButton;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  /**
   * Called only from bind after all four lookups succeed, so no field is ever null.
   */
  private ItemAdminEntryBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton deleteButton, @NonNull MaterialButton editButton,
      @NonNull TextView subtitle, @NonNull TextView title) {
    this.rootView = rootView;
    this.deleteButton = deleteButton;
    this.editButton = editButton;
    this.subtitle = subtitle;
    this.title = title;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAdminEntryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAdminEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so that root is the card itself; when a parent is given, it
    // only supplies layout params, and attaching happens separately below.
    View root = inflater.inflate(R.layout.item_admin_entry, parent, false);
    if (attachToParent) {
      // Calls addView on parent directly, so attachToParent true requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAdminEntryBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.deleteButton;
      MaterialButton deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.editButton;
      MaterialButton editButton = ViewBindings.findChildViewById(rootView, id);
      if (editButton == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast needs the passed root to be a MaterialCardView; any other root type throws
      // ClassCastException after the four lookups.
      return new ItemAdminEntryBinding((MaterialCardView) rootView, deleteButton, editButton,
          subtitle, title);
    }
    // Reached only through a break. For example, if both buttons exist but subtitle does not, id
    // is R.id.subtitle and title is never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
