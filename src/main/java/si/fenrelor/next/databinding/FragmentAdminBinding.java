/*
 * Binds the fragment_admin layout to typed fields so callers reach its 37 child views without
 * repeated id lookups. Callers get an instance from inflate, which builds the view tree and hands
 * its root to bind, or from bind alone when the tree already exists. bind resolves each id in a
 * fixed order and then passes every view to the private constructor, which stores them in public
 * final fields. getRoot returns the ScrollView that the caller puts on screen. If any id cannot be
 * found, no instance is created and the exception names that id.
 */
package si.fenrelor.next.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import si.fenrelor.next.R;

/**
 * Each instance stays tied to one inflated view tree; the fields are final, so a new tree needs a
 * new instance from inflate or bind.
 */
public final class FragmentAdminBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot; its ScrollView type requires the layout's top-level view
   * to be a ScrollView, which the cast in bind enforces.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton activateDeviceButton;

  @NonNull
  public final MaterialButton addCategoryButton;

  @NonNull
  public final MaterialButton addCustomerButton;

  @NonNull
  public final MaterialButton addItemButton;

  @NonNull
  public final MaterialButton addPaymentMethodButton;

  @NonNull
  public final MaterialButton addTaxRateButton;

  @NonNull
  public final MaterialButton addUserButton;

  @NonNull
  public final TextView backupSummary;

  @NonNull
  public final TextView cardTerminalSummary;

  @NonNull
  public final LinearLayout catalogSection;

  @NonNull
  public final RecyclerView categoryList;

  @NonNull
  public final MaterialButton checkAppUpdateButton;

  @NonNull
  public final TextView companySummary;

  @NonNull
  public final RecyclerView customerList;

  @NonNull
  public final MaterialButton editCardTerminalSettingsButton;

  @NonNull
  public final MaterialButton editCompanySettingsButton;

  @NonNull
  public final MaterialButton editFtpBackupSettingsButton;

  @NonNull
  public final MaterialButton editFursSettingsButton;

  @NonNull
  public final MaterialButton editOtherSettingsButton;

  @NonNull
  public final MaterialButton editPrinterSettingsButton;

  @NonNull
  public final MaterialButton exportBackupButton;

  @NonNull
  public final TextView fursSummary;

  @NonNull
  public final MaterialButton importBackupButton;

  @NonNull
  public final MaterialButton importSetupPackageButton;

  @NonNull
  public final RecyclerView itemList;

  @NonNull
  public final TextView otherSettingsSummary;

  @NonNull
  public final RecyclerView paymentMethodList;

  @NonNull
  public final MaterialButton preparePremiseButton;

  @NonNull
  public final TextView printerSummary;

  @NonNull
  public final MaterialButton resetDemoDataButton;

  @NonNull
  public final LinearLayout settingsSection;

  @NonNull
  public final MaterialButton showCatalogButton;

  @NonNull
  public final MaterialButton showSettingsButton;

  /**
   * Typed as LinearLayout, unlike the other fields ending in List, which are RecyclerViews; it has
   * no adapter API, and its type must match the lookup in bind and the element in the layout.
   */
  @NonNull
  public final LinearLayout taxRateList;

  @NonNull
  public final MaterialButton testFtpBackupButton;

  @NonNull
  public final MaterialButton uploadFtpBackupButton;

  @NonNull
  public final RecyclerView userList;

  /**
   * Private, so the only way to get an instance is bind, which never calls this with a null view;
   * the parameter order must match the argument order in bind, because many neighbours share a
   * type and a swap would still compile.
   */
  private FragmentAdminBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton activateDeviceButton, @NonNull MaterialButton addCategoryButton,
      @NonNull MaterialButton addCustomerButton, @NonNull MaterialButton addItemButton,
      @NonNull MaterialButton addPaymentMethodButton, @NonNull MaterialButton addTaxRateButton,
      @NonNull MaterialButton addUserButton, @NonNull TextView backupSummary,
      @NonNull TextView cardTerminalSummary, @NonNull LinearLayout catalogSection,
      @NonNull RecyclerView categoryList, @NonNull MaterialButton checkAppUpdateButton,
      @NonNull TextView companySummary, @NonNull RecyclerView customerList,
      @NonNull MaterialButton editCardTerminalSettingsButton,
      @NonNull MaterialButton editCompanySettingsButton,
      @NonNull MaterialButton editFtpBackupSettingsButton,
      @NonNull MaterialButton editFursSettingsButton,
      @NonNull MaterialButton editOtherSettingsButton,
      @NonNull MaterialButton editPrinterSettingsButton, @NonNull MaterialButton exportBackupButton,
      @NonNull TextView fursSummary, @NonNull MaterialButton importBackupButton,
      @NonNull MaterialButton importSetupPackageButton, @NonNull RecyclerView itemList,
      @NonNull TextView otherSettingsSummary, @NonNull RecyclerView paymentMethodList,
      @NonNull MaterialButton preparePremiseButton, @NonNull TextView printerSummary,
      @NonNull MaterialButton resetDemoDataButton, @NonNull LinearLayout settingsSection,
      @NonNull MaterialButton showCatalogButton, @NonNull MaterialButton showSettingsButton,
      @NonNull LinearLayout taxRateList, @NonNull MaterialButton testFtpBackupButton,
      @NonNull MaterialButton uploadFtpBackupButton, @NonNull RecyclerView userList) {
    // Plain assignments with no checks; the fields are non-null only because bind throws before
    // reaching the constructor when any view is absent.
    this.rootView = rootView;
    this.activateDeviceButton = activateDeviceButton;
    this.addCategoryButton = addCategoryButton;
    this.addCustomerButton = addCustomerButton;
    this.addItemButton = addItemButton;
    this.addPaymentMethodButton = addPaymentMethodButton;
    this.addTaxRateButton = addTaxRateButton;
    this.addUserButton = addUserButton;
    this.backupSummary = backupSummary;
    this.cardTerminalSummary = cardTerminalSummary;
    this.catalogSection = catalogSection;
    this.categoryList = categoryList;
    this.checkAppUpdateButton = checkAppUpdateButton;
    this.companySummary = companySummary;
    this.customerList = customerList;
    this.editCardTerminalSettingsButton = editCardTerminalSettingsButton;
    this.editCompanySettingsButton = editCompanySettingsButton;
    this.editFtpBackupSettingsButton = editFtpBackupSettingsButton;
    this.editFursSettingsButton = editFursSettingsButton;
    this.editOtherSettingsButton = editOtherSettingsButton;
    this.editPrinterSettingsButton = editPrinterSettingsButton;
    this.exportBackupButton = exportBackupButton;
    this.fursSummary = fursSummary;
    this.importBackupButton = importBackupButton;
    this.importSetupPackageButton = importSetupPackageButton;
    this.itemList = itemList;
    this.otherSettingsSummary = otherSettingsSummary;
    this.paymentMethodList = paymentMethodList;
    this.preparePremiseButton = preparePremiseButton;
    this.printerSummary = printerSummary;
    this.resetDemoDataButton = resetDemoDataButton;
    this.settingsSection = settingsSection;
    this.showCatalogButton = showCatalogButton;
    this.showSettingsButton = showSettingsButton;
    this.taxRateList = taxRateList;
    this.testFtpBackupButton = testFtpBackupButton;
    this.uploadFtpBackupButton = uploadFtpBackupButton;
    this.userList = userList;
  }

  /**
   * Narrows the ViewBinding return type to ScrollView, so callers get scroll methods without a
   * cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent, so the root is built with no parent to resolve its layout parameters
   * against and is left unattached; the caller must add it to a container.
   */
  @NonNull
  public static FragmentAdminBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false, because attaching calls addView on it.
   */
  @NonNull
  public static FragmentAdminBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the root's layout parameters are resolved against it, but attaching
    // is done separately: with attachToRoot true, LayoutInflater would return the parent instead
    // of the inflated root, and bind would then search the wrong view.
    View root = inflater.inflate(R.layout.fragment_admin, parent, false);
    // Attaching happens before bind, so a root attached here stays in parent even if bind then
    // throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on an existing tree as well as on one from inflate; ids are checked in alphabetical
   * order, which decides which missing view is reported, and rootView must be the layout's
   * ScrollView root or the final cast throws ClassCastException.
   */
  @NonNull
  public static FragmentAdminBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // Each id is written before its lookup; for example, if addCategoryButton and userList are
      // both absent, the break leaves id equal to R.id.addCategoryButton and only that first
      // missing view is reported.
      id = R.id.activateDeviceButton;
      // findChildViewById is generic and returns whatever View carries the id; if that view is not
      // a MaterialButton, the implicit cast on assignment throws ClassCastException rather than
      // taking the missing-id path.
      MaterialButton activateDeviceButton = ViewBindings.findChildViewById(rootView, id);
      // A null result means the id is absent under rootView; the break skips every later lookup as
      // well as the constructor call.
      if (activateDeviceButton == null) {
        break missingId;
      }

      id = R.id.addCategoryButton;
      MaterialButton addCategoryButton = ViewBindings.findChildViewById(rootView, id);
      if (addCategoryButton == null) {
        break missingId;
      }

      id = R.id.addCustomerButton;
      MaterialButton addCustomerButton = ViewBindings.findChildViewById(rootView, id);
      if (addCustomerButton == null) {
        break missingId;
      }

      id = R.id.addItemButton;
      MaterialButton addItemButton = ViewBindings.findChildViewById(rootView, id);
      if (addItemButton == null) {
        break missingId;
      }

      id = R.id.addPaymentMethodButton;
      MaterialButton addPaymentMethodButton = ViewBindings.findChildViewById(rootView, id);
      if (addPaymentMethodButton == null) {
        break missingId;
      }

      id = R.id.addTaxRateButton;
      MaterialButton addTaxRateButton = ViewBindings.findChildViewById(rootView, id);
      if (addTaxRateButton == null) {
        break missingId;
      }

      id = R.id.addUserButton;
      MaterialButton addUserButton = ViewBindings.findChildViewById(rootView, id);
      if (addUserButton == null) {
        break missingId;
      }

      id = R.id.backupSummary;
      TextView backupSummary = ViewBindings.findChildViewById(rootView, id);
      if (backupSummary == null) {
        break missingId;
      }

      id = R.id.cardTerminalSummary;
      TextView cardTerminalSummary = ViewBindings.findChildViewById(rootView, id);
      if (cardTerminalSummary == null) {
        break missingId;
      }

      id = R.id.catalogSection;
      LinearLayout catalogSection = ViewBindings.findChildViewById(rootView, id);
      if (catalogSection == null) {
        break missingId;
      }

      id = R.id.categoryList;
      RecyclerView categoryList = ViewBindings.findChildViewById(rootView, id);
      if (categoryList == null) {
        break missingId;
      }

      id = R.id.checkAppUpdateButton;
      MaterialButton checkAppUpdateButton = ViewBindings.findChildViewById(rootView, id);
      if (checkAppUpdateButton == null) {
        break missingId;
      }

      id = R.id.companySummary;
      TextView companySummary = ViewBindings.findChildViewById(rootView, id);
      if (companySummary == null) {
        break missingId;
      }

      id = R.id.customerList;
      RecyclerView customerList = ViewBindings.findChildViewById(rootView, id);
      if (customerList == null) {
        break missingId;
      }

      id = R.id.editCardTerminalSettingsButton;
      MaterialButton editCardTerminalSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (editCardTerminalSettingsButton == null) {
        break missingId;
      }

      id = R.id.editCompanySettingsButton;
      MaterialButton editCompanySettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (editCompanySettingsButton == null) {
        break missingId;
      }

      id = R.id.editFtpBackupSettingsButton;
      MaterialButton editFtpBackupSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (editFtpBackupSettingsButton == null) {
        break missingId;
      }

      id = R.id.editFursSettingsButton;
      MaterialButton editFursSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (editFursSettingsButton == null) {
        break missingId;
      }

      id = R.id.editOtherSettingsButton;
      MaterialButton editOtherSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (editOtherSettingsButton == null) {
        break missingId;
      }

      id = R.id.editPrinterSettingsButton;
      MaterialButton editPrinterSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (editPrinterSettingsButton == null) {
        break missingId;
      }

      id = R.id.exportBackupButton;
      MaterialButton exportBackupButton = ViewBindings.findChildViewById(rootView, id);
      if (exportBackupButton == null) {
        break missingId;
      }

      id = R.id.fursSummary;
      TextView fursSummary = ViewBindings.findChildViewById(rootView, id);
      if (fursSummary == null) {
        break missingId;
      }

      id = R.id.importBackupButton;
      MaterialButton importBackupButton = ViewBindings.findChildViewById(rootView, id);
      if (importBackupButton == null) {
        break missingId;
      }

      id = R.id.importSetupPackageButton;
      MaterialButton importSetupPackageButton = ViewBindings.findChildViewById(rootView, id);
      if (importSetupPackageButton == null) {
        break missingId;
      }

      id = R.id.itemList;
      RecyclerView itemList = ViewBindings.findChildViewById(rootView, id);
      if (itemList == null) {
        break missingId;
      }

      id = R.id.otherSettingsSummary;
      TextView otherSettingsSummary = ViewBindings.findChildViewById(rootView, id);
      if (otherSettingsSummary == null) {
        break missingId;
      }

      id = R.id.paymentMethodList;
      RecyclerView paymentMethodList = ViewBindings.findChildViewById(rootView, id);
      if (paymentMethodList == null) {
        break missingId;
      }

      id = R.id.preparePremiseButton;
      MaterialButton preparePremiseButton = ViewBindings.findChildViewById(rootView, id);
      if (preparePremiseButton == null) {
        break missingId;
      }

      id = R.id.printerSummary;
      TextView printerSummary = ViewBindings.findChildViewById(rootView, id);
      if (printerSummary == null) {
        break missingId;
      }

      id = R.id.resetDemoDataButton;
      MaterialButton resetDemoDataButton = ViewBindings.findChildViewById(rootView, id);
      if (resetDemoDataButton == null) {
        break missingId;
      }

      id = R.id.settingsSection;
      LinearLayout settingsSection = ViewBindings.findChildViewById(rootView, id);
      if (settingsSection == null) {
        break missingId;
      }

      id = R.id.showCatalogButton;
      MaterialButton showCatalogButton = ViewBindings.findChildViewById(rootView, id);
      if (showCatalogButton == null) {
        break missingId;
      }

      id = R.id.showSettingsButton;
      MaterialButton showSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (showSettingsButton == null) {
        break missingId;
      }

      // The layout element with this id must be a LinearLayout; a RecyclerView with this id would
      // fail the implicit cast.
      id = R.id.taxRateList;
      LinearLayout taxRateList = ViewBindings.findChildViewById(rootView, id);
      if (taxRateList == null) {
        break missingId;
      }

      id = R.id.testFtpBackupButton;
      MaterialButton testFtpBackupButton = ViewBindings.findChildViewById(rootView, id);
      if (testFtpBackupButton == null) {
        break missingId;
      }

      id = R.id.uploadFtpBackupButton;
      MaterialButton uploadFtpBackupButton = ViewBindings.findChildViewById(rootView, id);
      if (uploadFtpBackupButton == null) {
        break missingId;
      }

      // Last of the 37 lookups; getting past this check means every argument for the constructor
      // is non-null.
      id = R.id.userList;
      RecyclerView userList = ViewBindings.findChildViewById(rootView, id);
      if (userList == null) {
        break missingId;
      }

      // This cast is the only check on the root's type, and it runs only after every child lookup
      // has succeeded.
      return new FragmentAdminBinding((ScrollView) rootView, activateDeviceButton,
          addCategoryButton, addCustomerButton, addItemButton, addPaymentMethodButton,
          addTaxRateButton, addUserButton, backupSummary, cardTerminalSummary, catalogSection,
          categoryList, checkAppUpdateButton, companySummary, customerList,
          editCardTerminalSettingsButton, editCompanySettingsButton, editFtpBackupSettingsButton,
          editFursSettingsButton, editOtherSettingsButton, editPrinterSettingsButton,
          exportBackupButton, fursSummary, importBackupButton, importSetupPackageButton, itemList,
          otherSettingsSummary, paymentMethodList, preparePremiseButton, printerSummary,
          resetDemoDataButton, settingsSection, showCatalogButton, showSettingsButton, taxRateList,
          testFtpBackupButton, uploadFtpBackupButton, userList);
    }
    // This is reached only through a break, so id holds the view that was not found.
    // getResourceName gives the qualified name, for example "si.fenrelor.next:id/userList" when
    // userList is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means bind never returns null and never yields a binding with an absent field,
    // so callers need no null checks on the fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
