/*
 * Binds the views of the fragment_upgrade_plan layout, whose root is a ScrollView, to typed final
 * fields so callers can use them without their own lookups. Both inflate overloads end in bind,
 * and bind can also be called on a root that was inflated elsewhere. bind looks up each of the
 * forty required child ids in a fixed order and then either builds the binding or throws, naming
 * the first id it could not find. The constructor sets the references once and they never change
 * afterwards, so a binding holds no state beyond them.
 */
package com.sellanor.sellanor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sellanor.sellanor.R;

public final class FragmentUpgradePlanBinding implements ViewBinding {
  /**
   * The layout's own root, kept private and exposed only through getRoot with its narrowed
   * ScrollView type.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView accessTypesLbl;

  @NonNull
  public final TextView annualPromoSubsPrice;

  @NonNull
  public final TextView annualSubsPrice;

  @NonNull
  public final TextView buyAnnualSubs;

  @NonNull
  public final TextView buyMonthlySubs;

  @NonNull
  public final TextView dataTransferLbl;

  @NonNull
  public final TextView discountTextLbl;

  /**
   * Unlike most of the neighbouring value fields this is an ImageView, so it is filled with
   * drawables rather than text.
   */
  @NonNull
  public final ImageView freeAccessVal;

  @NonNull
  public final TextView freeDataTransferVal;

  /**
   * This is a TextView, while its premium counterpart premiumFullAccessVal is an ImageView, so the
   * two cannot be updated through the same calls.
   */
  @NonNull
  public final TextView freeFullAccessVal;

  @NonNull
  public final TextView freeMaxConDevVal;

  @NonNull
  public final TextView freeSessionDurationVal;

  @NonNull
  public final ImageView freeSpeedVal;

  @NonNull
  public final TextView fullAccessLbl;

  @NonNull
  public final TextView maxConDevLbl;

  @NonNull
  public final TextView monthlyPromoSubsPrice;

  @NonNull
  public final TextView monthlySubsPrice;

  @NonNull
  public final TextView planFreeTv;

  @NonNull
  public final TextView planPremiumTv;

  @NonNull
  public final ImageView premiumAccessVal;

  @NonNull
  public final TextView premiumDataTransferVal;

  @NonNull
  public final ImageView premiumFullAccessVal;

  @NonNull
  public final TextView premiumMaxConDevVal;

  @NonNull
  public final TextView premiumSessionDurationVal;

  @NonNull
  public final ImageView premiumSpeedVal;

  /**
   * The table rows are bound as whole rows, so callers can change properties such as visibility on
   * the row and its children together.
   */
  @NonNull
  public final TableRow pricesRow;

  @NonNull
  public final TableRow promoPricesRow;

  @NonNull
  public final TextView sessionDurationLbl;

  @NonNull
  public final TableRow tableRow1;

  @NonNull
  public final TableRow tableRow2;

  @NonNull
  public final TableRow tableRow3;

  @NonNull
  public final TableRow tableRow4;

  @NonNull
  public final TableRow tableRow5;

  @NonNull
  public final TableRow tableRow6;

  @NonNull
  public final TableRow tableRow7;

  @NonNull
  public final TableRow tableRow8;

  @NonNull
  public final TableRow tableRow9;

  @NonNull
  public final TextView titleTv;

  @NonNull
  public final TextView unlimSpeedLbl;

  /**
   * Declared as a TextView, so any click handling is attached through the TextView API rather than
   * a Button type.
   */
  @NonNull
  public final TextView upgradeOptionsBtn;

  /**
   * Private, so an instance can only come from bind, which has already checked that every argument
   * was found; the parameters follow the field order.
   */
  private FragmentUpgradePlanBinding(@NonNull ScrollView rootView,
      @NonNull TextView accessTypesLbl, @NonNull TextView annualPromoSubsPrice,
      @NonNull TextView annualSubsPrice, @NonNull TextView buyAnnualSubs,
      @NonNull TextView buyMonthlySubs, @NonNull TextView dataTransferLbl,
      @NonNull TextView discountTextLbl, @NonNull ImageView freeAccessVal,
      @NonNull TextView freeDataTransferVal, @NonNull TextView freeFullAccessVal,
      @NonNull TextView freeMaxConDevVal, @NonNull TextView freeSessionDurationVal,
      @NonNull ImageView freeSpeedVal, @NonNull TextView fullAccessLbl,
      @NonNull TextView maxConDevLbl, @NonNull TextView monthlyPromoSubsPrice,
      @NonNull TextView monthlySubsPrice, @NonNull TextView planFreeTv,
      @NonNull TextView planPremiumTv, @NonNull ImageView premiumAccessVal,
      @NonNull TextView premiumDataTransferVal, @NonNull ImageView premiumFullAccessVal,
      @NonNull TextView premiumMaxConDevVal, @NonNull TextView premiumSessionDurationVal,
      @NonNull ImageView premiumSpeedVal, @NonNull TableRow pricesRow,
      @NonNull TableRow promoPricesRow, @NonNull TextView sessionDurationLbl,
      @NonNull TableRow tableRow1, @NonNull TableRow tableRow2, @NonNull TableRow tableRow3,
      @NonNull TableRow tableRow4, @NonNull TableRow tableRow5, @NonNull TableRow tableRow6,
      @NonNull TableRow tableRow7, @NonNull TableRow tableRow8, @NonNull TableRow tableRow9,
      @NonNull TextView titleTv, @NonNull TextView unlimSpeedLbl,
      @NonNull TextView upgradeOptionsBtn) {
    // Plain assignments with no checks, because bind rejects any lookup that returned null before
    // it calls this constructor.
    this.rootView = rootView;
    this.accessTypesLbl = accessTypesLbl;
    this.annualPromoSubsPrice = annualPromoSubsPrice;
    this.annualSubsPrice = annualSubsPrice;
    this.buyAnnualSubs = buyAnnualSubs;
    this.buyMonthlySubs = buyMonthlySubs;
    this.dataTransferLbl = dataTransferLbl;
    this.discountTextLbl = discountTextLbl;
    this.freeAccessVal = freeAccessVal;
    this.freeDataTransferVal = freeDataTransferVal;
    this.freeFullAccessVal = freeFullAccessVal;
    this.freeMaxConDevVal = freeMaxConDevVal;
    this.freeSessionDurationVal = freeSessionDurationVal;
    this.freeSpeedVal = freeSpeedVal;
    this.fullAccessLbl = fullAccessLbl;
    this.maxConDevLbl = maxConDevLbl;
    this.monthlyPromoSubsPrice = monthlyPromoSubsPrice;
    this.monthlySubsPrice = monthlySubsPrice;
    this.planFreeTv = planFreeTv;
    this.planPremiumTv = planPremiumTv;
    this.premiumAccessVal = premiumAccessVal;
    this.premiumDataTransferVal = premiumDataTransferVal;
    this.premiumFullAccessVal = premiumFullAccessVal;
    this.premiumMaxConDevVal = premiumMaxConDevVal;
    this.premiumSessionDurationVal = premiumSessionDurationVal;
    this.premiumSpeedVal = premiumSpeedVal;
    this.pricesRow = pricesRow;
    this.promoPricesRow = promoPricesRow;
    this.sessionDurationLbl = sessionDurationLbl;
    this.tableRow1 = tableRow1;
    this.tableRow2 = tableRow2;
    this.tableRow3 = tableRow3;
    this.tableRow4 = tableRow4;
    this.tableRow5 = tableRow5;
    this.tableRow6 = tableRow6;
    this.tableRow7 = tableRow7;
    this.tableRow8 = tableRow8;
    this.tableRow9 = tableRow9;
    this.titleTv = titleTv;
    this.unlimSpeedLbl = unlimSpeedLbl;
    this.upgradeOptionsBtn = upgradeOptionsBtn;
  }

  /**
   * Narrows ViewBinding's View return type to ScrollView, which Java's covariant return types
   * allow.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container; the
   * three-argument form should be used when a parent is known.
   */
  @NonNull
  public static FragmentUpgradePlanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only while attachToParent is false, because the attaching branch calls
   * parent.addView.
   */
  @NonNull
  public static FragmentUpgradePlanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so that the returned View is the layout's own root rather
    // than the parent, while passing parent still lets the root's layout params be built for that
    // container.
    View root = inflater.inflate(R.layout.fragment_upgrade_plan, parent, false);
    if (attachToParent) {
      // Attaching by hand after inflation places the view in the same container as attachToRoot
      // true would, while keeping a direct reference to the root for bind.
      parent.addView(root);
    }
    // A layout that lacks any required id throws here instead of producing a partial binding.
    return bind(root);
  }

  /**
   * rootView must be the ScrollView root of this layout, since the cast before the return throws
   * ClassCastException for any other root type.
   */
  @NonNull
  public static FragmentUpgradePlanBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Each lookup stores its id before searching, so after a break the id variable still holds the
    // id of the view that failed.
    missingId: {
      // Lookups run in field declaration order, so when several ids are absent the error reports
      // the earliest in this sequence; for example, with both title_tv and access_types_lbl
      // missing, access_types_lbl is the one named.
      id = R.id.access_types_lbl;
      // findChildViewById returns null when no view under rootView carries the id; the declared
      // variable type fixes the generic result, so a view of the wrong class fails with a cast
      // exception rather than a null.
      TextView accessTypesLbl = ViewBindings.findChildViewById(rootView, id);
      if (accessTypesLbl == null) {
        break missingId;
      }

      id = R.id.annual_promo_subs_price;
      TextView annualPromoSubsPrice = ViewBindings.findChildViewById(rootView, id);
      if (annualPromoSubsPrice == null) {
        break missingId;
      }

      id = R.id.annual_subs_price;
      TextView annualSubsPrice = ViewBindings.findChildViewById(rootView, id);
      if (annualSubsPrice == null) {
        break missingId;
      }

      id = R.id.buy_annual_subs;
      TextView buyAnnualSubs = ViewBindings.findChildViewById(rootView, id);
      if (buyAnnualSubs == null) {
        break missingId;
      }

      id = R.id.buy_monthly_subs;
      TextView buyMonthlySubs = ViewBindings.findChildViewById(rootView, id);
      if (buyMonthlySubs == null) {
        break missingId;
      }

      id = R.id.data_transfer_lbl;
      TextView dataTransferLbl = ViewBindings.findChildViewById(rootView, id);
      if (dataTransferLbl == null) {
        break missingId;
      }

      id = R.id.discount_text_lbl;
      TextView discountTextLbl = ViewBindings.findChildViewById(rootView, id);
      if (discountTextLbl == null) {
        break missingId;
      }

      id = R.id.free_access_val;
      // The layout must declare this id on an ImageView or a subclass of it, unlike the TextView
      // lookups around it.
      ImageView freeAccessVal = ViewBindings.findChildViewById(rootView, id);
      if (freeAccessVal == null) {
        break missingId;
      }

      id = R.id.free_data_transfer_val;
      TextView freeDataTransferVal = ViewBindings.findChildViewById(rootView, id);
      if (freeDataTransferVal == null) {
        break missingId;
      }

      id = R.id.free_full_access_val;
      TextView freeFullAccessVal = ViewBindings.findChildViewById(rootView, id);
      if (freeFullAccessVal == null) {
        break missingId;
      }

      id = R.id.free_max_con_dev_val;
      TextView freeMaxConDevVal = ViewBindings.findChildViewById(rootView, id);
      if (freeMaxConDevVal == null) {
        break missingId;
      }

      id = R.id.free_session_duration_val;
      TextView freeSessionDurationVal = ViewBindings.findChildViewById(rootView, id);
      if (freeSessionDurationVal == null) {
        break missingId;
      }

      id = R.id.free_speed_val;
      ImageView freeSpeedVal = ViewBindings.findChildViewById(rootView, id);
      if (freeSpeedVal == null) {
        break missingId;
      }

      id = R.id.full_access_lbl;
      TextView fullAccessLbl = ViewBindings.findChildViewById(rootView, id);
      if (fullAccessLbl == null) {
        break missingId;
      }

      id = R.id.max_con_dev_lbl;
      TextView maxConDevLbl = ViewBindings.findChildViewById(rootView, id);
      if (maxConDevLbl == null) {
        break missingId;
      }

      id = R.id.monthly_promo_subs_price;
      TextView monthlyPromoSubsPrice = ViewBindings.findChildViewById(rootView, id);
      if (monthlyPromoSubsPrice == null) {
        break missingId;
      }

      id = R.id.monthly_subs_price;
      TextView monthlySubsPrice = ViewBindings.findChildViewById(rootView, id);
      if (monthlySubsPrice == null) {
        break missingId;
      }

      id = R.id.plan_free_tv;
      TextView planFreeTv = ViewBindings.findChildViewById(rootView, id);
      if (planFreeTv == null) {
        break missingId;
      }

      id = R.id.plan_premium_tv;
      TextView planPremiumTv = ViewBindings.findChildViewById(rootView, id);
      if (planPremiumTv == null) {
        break missingId;
      }

      id = R.id.premium_access_val;
      ImageView premiumAccessVal = ViewBindings.findChildViewById(rootView, id);
      if (premiumAccessVal == null) {
        break missingId;
      }

      id = R.id.premium_data_transfer_val;
      TextView premiumDataTransferVal = ViewBindings.findChildViewById(rootView, id);
      if (premiumDataTransferVal == null) {
        break missingId;
      }

      id = R.id.premium_full_access_val;
      ImageView premiumFullAccessVal = ViewBindings.findChildViewById(rootView, id);
      if (premiumFullAccessVal == null) {
        break missingId;
      }

      id = R.id.premium_max_con_dev_val;
      TextView premiumMaxConDevVal = ViewBindings.findChildViewById(rootView, id);
      if (premiumMaxConDevVal == null) {
        break missingId;
      }

      id = R.id.premium_session_duration_val;
      TextView premiumSessionDurationVal = ViewBindings.findChildViewById(rootView, id);
      if (premiumSessionDurationVal == null) {
        break missingId;
      }

      id = R.id.premium_speed_val;
      ImageView premiumSpeedVal = ViewBindings.findChildViewById(rootView, id);
      if (premiumSpeedVal == null) {
        break missingId;
      }

      // These row ids are written in camel case rather than snake case, and the R.id names keep
      // each id exactly as it is spelled in the layout.
      id = R.id.pricesRow;
      TableRow pricesRow = ViewBindings.findChildViewById(rootView, id);
      if (pricesRow == null) {
        break missingId;
      }

      id = R.id.promoPricesRow;
      TableRow promoPricesRow = ViewBindings.findChildViewById(rootView, id);
      if (promoPricesRow == null) {
        break missingId;
      }

      id = R.id.session_duration_lbl;
      TextView sessionDurationLbl = ViewBindings.findChildViewById(rootView, id);
      if (sessionDurationLbl == null) {
        break missingId;
      }

      // The nine numbered rows are required as well, even though the value views above are found
      // by searching from rootView and not from their rows.
      id = R.id.tableRow1;
      TableRow tableRow1 = ViewBindings.findChildViewById(rootView, id);
      if (tableRow1 == null) {
        break missingId;
      }

      id = R.id.tableRow2;
      TableRow tableRow2 = ViewBindings.findChildViewById(rootView, id);
      if (tableRow2 == null) {
        break missingId;
      }

      id = R.id.tableRow3;
      TableRow tableRow3 = ViewBindings.findChildViewById(rootView, id);
      if (tableRow3 == null) {
        break missingId;
      }

      id = R.id.tableRow4;
      TableRow tableRow4 = ViewBindings.findChildViewById(rootView, id);
      if (tableRow4 == null) {
        break missingId;
      }

      id = R.id.tableRow5;
      TableRow tableRow5 = ViewBindings.findChildViewById(rootView, id);
      if (tableRow5 == null) {
        break missingId;
      }

      id = R.id.tableRow6;
      TableRow tableRow6 = ViewBindings.findChildViewById(rootView, id);
      if (tableRow6 == null) {
        break missingId;
      }

      id = R.id.tableRow7;
      TableRow tableRow7 = ViewBindings.findChildViewById(rootView, id);
      if (tableRow7 == null) {
        break missingId;
      }

      id = R.id.tableRow8;
      TableRow tableRow8 = ViewBindings.findChildViewById(rootView, id);
      if (tableRow8 == null) {
        break missingId;
      }

      id = R.id.tableRow9;
      TableRow tableRow9 = ViewBindings.findChildViewById(rootView, id);
      if (tableRow9 == null) {
        break missingId;
      }

      id = R.id.title_tv;
      TextView titleTv = ViewBindings.findChildViewById(rootView, id);
      if (titleTv == null) {
        break missingId;
      }

      id = R.id.unlim_speed_lbl;
      TextView unlimSpeedLbl = ViewBindings.findChildViewById(rootView, id);
      if (unlimSpeedLbl == null) {
        break missingId;
      }

      // This is the last required lookup, so reaching the return below means all forty views were
      // found.
      id = R.id.upgrade_options_btn;
      TextView upgradeOptionsBtn = ViewBindings.findChildViewById(rootView, id);
      if (upgradeOptionsBtn == null) {
        break missingId;
      }

      // This return is the only way to leave the labeled block without a break.
      return new FragmentUpgradePlanBinding((ScrollView) rootView, accessTypesLbl,
          annualPromoSubsPrice, annualSubsPrice, buyAnnualSubs, buyMonthlySubs, dataTransferLbl,
          discountTextLbl, freeAccessVal, freeDataTransferVal, freeFullAccessVal, freeMaxConDevVal,
          freeSessionDurationVal, freeSpeedVal, fullAccessLbl, maxConDevLbl, monthlyPromoSubsPrice,
          monthlySubsPrice, planFreeTv, planPremiumTv, premiumAccessVal, premiumDataTransferVal,
          premiumFullAccessVal, premiumMaxConDevVal, premiumSessionDurationVal, premiumSpeedVal,
          pricesRow, promoPricesRow, sessionDurationLbl, tableRow1, tableRow2, tableRow3,
          tableRow4, tableRow5, tableRow6, tableRow7, tableRow8, tableRow9, titleTv, unlimSpeedLbl,
          upgradeOptionsBtn);
    }
    // Reached only through a break; getResourceName turns the numeric id into its
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means callers get either a non-null binding or an exception, never a null,
    // which matches the @NonNull return.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
