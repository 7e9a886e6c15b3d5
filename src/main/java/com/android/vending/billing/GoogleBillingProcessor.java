/*
 * Implements the billing contract on top of the version 1 service classes. initialize stores the
 * activity, handler and analytics sender, creates one BillingService bound to the application
 * context, and makes a new holder for the purchase observer. Each purchase call puts a new
 * PurchaseObserver in that holder, registers it with ResponseHandler, asks whether billing is
 * supported and then sends the purchase request. The store's answers come back through the
 * observer's callbacks, which dismiss the dialog, send an analytics event and notify the caller's
 * listener. initialize must run before purchase and terminate, which use the service and holder it
 * creates.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.jaldario.hangman.app.HangmanAnalyticsSender;
import com.android.vending.billing.BillingService.RequestPurchase;
import com.android.vending.billing.BillingService.RestoreTransactions;
import com.android.vending.billing.Consts.PurchaseState;
import com.android.vending.billing.Consts.ResponseCode;

import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A purchase processor relying on version 1 of the Google Play In-App Billing.
 */
public final class GoogleBillingProcessor<BillingPayloadType extends Serializable>
    implements BillingProcessor<BillingPayloadType>
{

  /**
   * Immutable copy of one purchase state change, built in onPurchaseStateChange and handed to the
   * listener; the private constructor means only the enclosing class creates it.
   */
  public static final class GooglePlayStorePurchaseData
  {

    public final PurchaseState purchaseState;

    public final String itemId;

    public final int quantity;

    /**
     * Treated as milliseconds since the epoch, since it is logged through new Date(purchaseTime).
     */
    public final long purchaseTime;

    public final String developerPayload;

    private GooglePlayStorePurchaseData(PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload)
    {
      this.purchaseState = purchaseState;
      this.itemId = itemId;
      this.quantity = quantity;
      this.purchaseTime = purchaseTime;
      this.developerPayload = developerPayload;
    }

  }

  /**
   * Set by initialize and read by the observer created in purchase and by the analytics helpers.
   */
  private Activity activity;

  private Handler handler;

  /**
   * May be null, in which case logEvent and logError send nothing.
   */
  private HangmanAnalyticsSender analyticsSender;

  /**
   * For version 1 of the Google Play In-App Billing.
   */
  private AtomicReference<PurchaseObserver> observer;

  /**
   * For version 1 of the Google Play In-App Billing.
   */
  private BillingService billingService;

  @Override
  public synchronized void initialize(Activity activity, Handler handler, HangmanAnalyticsSender analyticsSender)
  {
    this.activity = activity;
    this.handler = handler;
    this.analyticsSender = analyticsSender;

    // The service is created and given a context only on the first initialize; later calls keep
    // it, along with the context of the first activity.
    if (billingService == null)
    {
      billingService = new BillingService();
      billingService.setContext(activity.getApplicationContext());
    }
    // The holder is replaced on every initialize, so terminate can only reach an observer set
    // after the latest initialize.
    observer = new AtomicReference<PurchaseObserver>();
  }

  @Override
  public synchronized <PurchaseDataType> void purchase(final Dialog dialog, final String nonConsumableId, final BillingPayloadType payload, final OnPurchasedListener<PurchaseDataType> onPurchasedListener)
  {
    if (log.isInfoEnabled())
    {
      log.info("Running the Google Play Store v1 In-app Billing for the product with id '" + nonConsumableId + "'");
    }

    // Each purchase replaces the held observer; terminate unregisters only the observer held at
    // that time.
    observer.set(new PurchaseObserver(activity, handler)
    {

      @Override
      @SuppressWarnings("synthetic-access")
      public void onBillingSupported(boolean supported)
      {
        if (log.isInfoEnabled())
        {
          log.info("The In-app Billing is " + (supported == false ? "not " : "") + "supported");
        }
        // Only the unsupported case acts; a supported answer just logs, and the purchase request
        // sent below goes ahead.
        if (supported == false)
        {
          if (dialog != null)
          {
            dialog.dismiss();
          }
          logError(InAppBillingEventKind.InAnBillingUnavailable.toString());
          onPurchasedListener.onBillingUnvailable();
        }
      }

      @Override
      @SuppressWarnings("synthetic-access")
      public void onPurchaseStateChange(PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload)
      {
        if (log.isInfoEnabled())
        {
          log.info("Received a purchase state change '" + purchaseState + "' for the item with id '" + itemId + "', for quantity " + quantity + ", purchased at " + new Date(purchaseTime).toString() + " with the payload '" + developerPayload + "'");
        }

        final GooglePlayStorePurchaseData data = new GooglePlayStorePurchaseData(purchaseState, itemId, quantity, purchaseTime, developerPayload);
        // Unchecked cast: the caller's listener must really expect GooglePlayStorePurchaseData, or
        // the erased type fails with a ClassCastException inside the listener.
        final OnPurchasedListener<GooglePlayStorePurchaseData> listener = getListener(onPurchasedListener);

        if (dialog != null)
        {
          dialog.dismiss();
        }

        // Any state other than PURCHASED, CANCELED or REFUNDED only dismisses the dialog and
        // notifies no listener.
        if (purchaseState == PurchaseState.PURCHASED)
        {
          logEvent(InAppBillingEventKind.InAppBillingPurchased.toString());
          listener.onPurchased(data);
        }
        else if (purchaseState == PurchaseState.CANCELED || purchaseState == PurchaseState.REFUNDED)
        {
          listener.onFailed(data);
        }
      }

      @Override
      @SuppressWarnings("synthetic-access")
      public void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode)
      {
        if (log.isInfoEnabled())
        {
          log.info("Received a purchase response change '" + responseCode + "' for the item with id '" + request.mProductId + "' with the payload '" + request.mDeveloperPayload + "'");
        }

        // RESULT_OK only means the store accepted the request; the outcome comes later through
        // onPurchaseStateChange.
        if (responseCode == ResponseCode.RESULT_OK)
        {
          // SUCCEEDED, so we wait for an order state change
        }
        else
        {
          final OnPurchasedListener<GooglePlayStorePurchaseData> listener = getListener(onPurchasedListener);
          // A user cancel is only recorded; no listener method is called, so onEndUserCancelled is
          // never invoked by this class.
          if (responseCode == ResponseCode.RESULT_USER_CANCELED)
          {
            logEvent(InAppBillingEventKind.InAppBillingUserCancelled.toString());
          }
          else if (responseCode == ResponseCode.RESULT_ITEM_UNAVAILABLE)
          {
            logError(InAppBillingEventKind.InAppBillingItemDoesNotExist.toString());
            // The listener gets null data here, so onFailed must accept null.
            listener.onFailed(null);
          }
          else
          {
            logError(InAppBillingEventKind.InAppBillingStoreError.toString());
            listener.onFailed(null);
          }
          if (dialog != null)
          {
            dialog.dismiss();
          }
        }
      }

      @Override
      public void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode)
      {
        if (log.isInfoEnabled())
        {
          log.info("Received a restore transaction response  '" + responseCode + "'");
        }
      }

      @SuppressWarnings("unchecked")
      private OnPurchasedListener<GooglePlayStorePurchaseData> getListener(OnPurchasedListener<PurchaseDataType> listener)
      {
        return (OnPurchasedListener<GooglePlayStorePurchaseData>) listener;
      }

    });
    // The observer is registered before any request so that the answers to checkBillingSupported
    // and requestPurchase can reach it.
    ResponseHandler.register(observer.get());
    billingService.checkBillingSupported();

    // We send a request to the store
    final String payloadAsString = payload.toString();
    // A false return means no request went out; the dialog is dismissed but the listener is not
    // told.
    if (billingService.requestPurchase(nonConsumableId, payloadAsString) == false)
    {
      if (log.isWarnEnabled())
      {
        log.warn("Could not request properly the In-App billing");
      }
      if (dialog != null)
      {
        dialog.dismiss();
      }
    }
    else
    {
      if (log.isInfoEnabled())
      {
        log.info("Successfully sent a request to the In-App billing");
      }
    }
  }

  @Override
  public void terminate(Context context)
  {
    // Needs a prior initialize, otherwise billingService and observer are null and this throws a
    // NullPointerException.
    billingService.unbind();
    ResponseHandler.unregister(observer.get());
  }

  /**
   * Left empty; version 1 results reach this class only through the observer callbacks.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
  }

  /**
   * Needs activity to be set by initialize before any event is sent.
   */
  private void logEvent(String eventKind)
  {
    if (analyticsSender != null)
    {
      analyticsSender.logEvent(activity.getApplicationContext(), eventKind, null);
    }
  }

  /**
   * Sends exactly like logEvent; only the name tells errors apart for callers.
   */
  private void logError(String eventKind)
  {
    if (analyticsSender != null)
    {
      analyticsSender.logEvent(activity.getApplicationContext(), eventKind, null);
    }
  }

}
