package com.android.vending.billing;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.jaldario.hangman.app.HangmanAnalyticsSender;
import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;

import java.io.Serializable;

/**
 * @param <BillingPayloadType>
 *          the class of a custom payload that will be used for every purchase we will be proposing
 */
public interface BillingProcessor<BillingPayloadType extends Serializable>
{

  /**
   * The constant names are sent as analytics event names through toString(), so renaming one
   * changes what gets recorded.
   */
  public static enum InAppBillingEventKind
  {
    InAnBillingUnavailable,

    InAppBillingInternalError,

    InAppBillingStoreError,

    InAppBillingItemDoesNotExist,

    InAppBillingUserCancelled,

    InAppBillingPurchased;

  }

  public static interface OnBillingUnavailibilityListener
  {

    void onBillingUnvailable();

  }

  /**
   * onFailed may receive null when no purchase data exists, such as a store error reported before
   * any purchase.
   */
  public static interface OnPurchasedListener<PurchaseDataType>
      extends OnBillingUnavailibilityListener
  {

    /**
     * Called upon successful purchase.
     */
    void onPurchased(PurchaseDataType purchaseData);

    /**
     * In case of an error
     */
    void onFailed(PurchaseDataType purchaseData);

    /**
     * Called when the end user cancelled the purchase flow.
     */
    void onEndUserCancelled();

  }

  static final Logger log = LoggerFactory.getInstance(BillingProcessor.class);

  void initialize(Activity activity, Handler handler, HangmanAnalyticsSender analyticsSender);

  void terminate(Context context);

  <PurchaseDataType> void purchase(Dialog dialog, String nonConsumableId, BillingPayloadType payload, OnPurchasedListener<PurchaseDataType> onPurchasedListener);

  /**
   * The host activity forwards its own onActivityResult calls here, because the v3 processor needs
   * them to finish the purchase flow.
   */
  void onActivityResult(int requestCode, int resultCode, Intent data);

}
