/*
 * Implements the billing contract, plus SKU, ownership and consumption queries, over the version 3
 * IabHelper. The constructor fixes the public key, the request code and the debug flag, and
 * initialize creates the helper once from the application context. purchase, querySkuDetails,
 * isSkuOwnedAsync and consumeAll each wrap their work in a PendingSetupData handed to setup. On
 * the first call, setup starts the helper's asynchronous setup and queues the work; when setup
 * ends it either runs every queued item or dismisses its dialog and reports billing as
 * unavailable, and once setup has succeeded new work runs at once. The hosting activity must
 * forward onActivityResult for a purchase flow to complete, and terminate disposes the helper and
 * sets it to null.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.RemoteException;

import com.jaldario.hangman.app.HangmanAnalyticsSender;
import com.android.vending.billing.v3.IabException;
import com.android.vending.billing.v3.IabHelper;
import com.android.vending.billing.v3.IabHelper.OnConsumeFinishedListener;
import com.android.vending.billing.v3.IabHelper.OnConsumeMultiFinishedListener;
import com.android.vending.billing.v3.IabHelper.OnIabPurchaseFinishedListener;
import com.android.vending.billing.v3.IabHelper.OnIabSetupFinishedListener;
import com.android.vending.billing.v3.IabHelper.QueryInventoryFinishedListener;
import com.android.vending.billing.v3.IabResult;
import com.android.vending.billing.v3.Inventory;
import com.android.vending.billing.v3.Purchase;
import com.android.vending.billing.v3.SkuDetails;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;

public final class GoogleV3BillingProcessor<BillingPayloadType extends Serializable>
    implements BillingProcessor<BillingPayloadType>
{

  /**
   * Analytics event names for this processor only: consumption failures and errors thrown by
   * dispose.
   */
  public static enum GoogleInAppBillingEventKind
  {
    InAnBillingComsumptionError,

    InAnBillingInternalError;

  }

  /**
   * Callback for the asynchronous queries; the query methods report failures through the same
   * call, with null or false.
   */
  public static interface GoogleV3BillingProcessorListener<T>
  {

    void onResult(T result);

  }

  /**
   * One unit of work waiting for helper setup: an optional dialog, who to notify if setup fails,
   * and what to run if it succeeds.
   */
  private static final class PendingSetupData
  {

    private final Dialog dialog;

    private final OnBillingUnavailibilityListener onBillingUnavailibilityListener;

    private final Runnable runnable;

    private PendingSetupData(Dialog dialog, OnBillingUnavailibilityListener onBillingUnavailibilityListener, Runnable runnable)
    {
      this.dialog = dialog;
      this.onBillingUnavailibilityListener = onBillingUnavailibilityListener;
      this.runnable = runnable;
    }

    /**
     * The listener must be non-null; every caller in this class passes one, sometimes a no-op.
     */
    public void dismissDialogAndNotify()
    {
      if (dialog != null)
      {
        dialog.dismiss();
      }
      onBillingUnavailibilityListener.onBillingUnvailable();

    }

    public void run()
    {
      runnable.run();
    }

  }

  private Activity activity;

  private final int requestCode;

  private HangmanAnalyticsSender analyticsSender;

  /**
   * Null before initialize and after terminate; onActivityResult, terminate and the purchase and
   * consumeAll runnables check for this.
   */
  private IabHelper helper;

  /**
   * Set true only in the successful setup callback; terminate disposes the helper only when it is
   * true.
   */
  private boolean helperSetup;

  private final String googlePlayStorePublicKey;

  private final boolean isDebugMode;

  /**
   * requestCode is passed to launchPurchaseFlow as the activity request code for the purchase
   * screen.
   */
  public GoogleV3BillingProcessor(String googlePlayStorePublicKey, int requestCode, boolean isDebugMode)
  {
    this.googlePlayStorePublicKey = googlePlayStorePublicKey;
    this.requestCode = requestCode;
    this.isDebugMode = isDebugMode;
  }

  /**
   * Forwards every result without filtering; does nothing when there is no helper, that is, before
   * initialize or after terminate.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (helper != null)
    {
      helper.handleActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public synchronized void initialize(Activity activity, Handler handler, HangmanAnalyticsSender analyticsSender)
  {
    this.activity = activity;
    this.analyticsSender = analyticsSender;

    // The helper is built once; later initialize calls only update the activity and analytics
    // sender.
    if (helper == null)
    {
      // We create the helper
      helper = new IabHelper(activity.getApplicationContext(), googlePlayStorePublicKey);
      helper.enableDebugLogging(isDebugMode);
    }
  }

  /**
   * Null until the first setup call; after that it holds the queued work, and its own monitor
   * guards it apart from the instance lock.
   */
  private final AtomicReference<List<PendingSetupData>> pendingSetupDatas = new AtomicReference<List<PendingSetupData>>();

  /**
   * Triggers the initialization step on first call, and launches the purchase flow once it is done.
   */
  @Override
  public synchronized <PurchaseDataType> void purchase(final Dialog dialog, final String nonConsumableId, final BillingPayloadType payload, final OnPurchasedListener<PurchaseDataType> onPurchasedListener)
  {
    if (log.isInfoEnabled())
    {
      log.info("Running the Google Play Store v3 In-app Billing for the product with id '" + nonConsumableId + "'");
    }

    // onPurchasedListener also serves as the unavailability listener, since OnPurchasedListener
    // extends OnBillingUnavailibilityListener.
    setup(new PendingSetupData(dialog, onPurchasedListener, new Runnable()
    {

      @SuppressWarnings("synthetic-access")
      @Override
      public void run()
      {
        if (helper == null)
        {
          // In case the billing processor has been destroyed
          return;
        }

        // We send a request to the store
        final String payloadAsString = payload.toString();
        // launchPurchaseFlow may throw IllegalStateException; the catch below reports it as an
        // internal error with null data.
        try
        {
          helper.launchPurchaseFlow(activity, nonConsumableId, requestCode, new OnIabPurchaseFinishedListener()
          {

            // When the In-App Billing process is completed:
            @SuppressWarnings("synthetic-access")
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase)
            {
              try
              {
                final OnPurchasedListener<Purchase> listener = getListener(onPurchasedListener);

                // On failure the method returns early, but the finally block still dismisses the
                // dialog.
                if (result.isSuccess() == false)
                {
                  if (log.isWarnEnabled())
                  {
                    log.warn("Could not request properly the In-app Billing");
                  }

                  // -1005 is the response when the end user cancelled the purchase flow
                  if (result.getResponse() != -1005)
                  {
                    // Store errors pass the purchase object received, which the listener must
                    // accept even if null.
                    logError(InAppBillingEventKind.InAppBillingStoreError.toString());
                    listener.onFailed(purchase);
                  }
                  else
                  {
                    logEvent(InAppBillingEventKind.InAppBillingUserCancelled.toString());
                    listener.onEndUserCancelled();
                  }
                  return;
                }

                if (log.isInfoEnabled())
                {
                  log.info("Successfully purchased the item with id '" + purchase.sku + "' through the In-app Billing");
                }

                logEvent(InAppBillingEventKind.InAppBillingPurchased.toString());
                listener.onPurchased(purchase);
              }
              finally
              {
                // Runs on every path, including a listener that throws, so the dialog is always
                // dismissed once the flow ends.
                if (dialog != null)
                {
                  dialog.dismiss();
                }
              }
            }

          }, payloadAsString);
        }
        catch (IllegalStateException exception)
        {
          if (log.isErrorEnabled())
          {
            log.error("Could not launch the purchase flow properly", exception);
          }

          if (dialog != null)
          {
            dialog.dismiss();
          }

          logError(InAppBillingEventKind.InAppBillingInternalError.toString());
          // Calls the caller's listener directly, with null data, because no purchase exists.
          onPurchasedListener.onFailed(null);
        }
      }
    }));
  }

  @Override
  public void terminate(Context context)
  {
    if (helper != null)
    {
      // dispose is attempted only once setup completed; an IllegalArgumentException from it is
      // logged rather than thrown.
      if (helperSetup)
      {
        try
        {
          helper.dispose();
        }
        catch (IllegalArgumentException exception)
        {
          logError(GoogleInAppBillingEventKind.InAnBillingInternalError.toString());
        }
      }
      // The helper is dropped whether or not dispose ran, so later forwarded activity results are
      // ignored and queued purchase or consumeAll work returns early.
      helper = null;
    }
  }

  /**
   * Skips setup, so it needs a helper that is present and already set up, and a non-null purchase
   * for the log line.
   */
  public synchronized void consume(final Purchase purchase)
  {
    if (log.isDebugEnabled())
    {
      log.debug("We now consume the item with id '" + purchase.sku + "' through the In-app Billing");
    }

    helper.consumeAsync(purchase, new OnConsumeFinishedListener()
    {

      @Override
      public void onConsumeFinished(Purchase purchase, IabResult result)
      {
        // The outcome is only logged and tracked; no caller is notified.
        if (result.isSuccess())
        {
          if (log.isInfoEnabled())
          {
            log.info("The item with id '" + purchase.sku + "' consumption through the In-app Billing has succeeded");
          }
        }
        else
        {
          if (log.isErrorEnabled())
          {
            log.error("The item with id '" + purchase.sku + "' consumption through the In-app Billing has failed");
          }
          logError(GoogleInAppBillingEventKind.InAnBillingComsumptionError.toString());
        }
      }

    });
  }

  public synchronized void querySkuDetails(final List<String> skus, final GoogleV3BillingProcessorListener<List<SkuDetails>> listener)
  {
    if (log.isDebugEnabled())
    {
      log.debug("Checking for the sku currency");
    }

    // No dialog is shown, and if billing is unavailable the listener receives null.
    setup(new PendingSetupData(null, new OnBillingUnavailibilityListener()
    {

      @Override
      public void onBillingUnvailable()
      {
        listener.onResult(null);
      }

    }, new Runnable()
    {

      @Override
      public void run()
      {
        try
        {
          final Inventory inventory = new Inventory();
          // Queries in-app items and fills inventory with their details.
          helper.querySkuDetails("inapp", inventory, skus);

          final List<SkuDetails> details = new ArrayList<>();
          // One entry per requested sku in request order, so duplicate skus give duplicate
          // entries; for example, [a, b, a] gives three entries.
          for (String sku : skus)
          {
            details.add(inventory.getSkuDetails(sku));
          }

          listener.onResult(details);
        }
        catch (RemoteException | JSONException exception)
        {
          if (log.isWarnEnabled())
          {
            log.warn("Cannot check for the sku currency");
          }
          // A query failure gives the same null as unavailable billing, so callers cannot tell the
          // two apart.
          listener.onResult(null);
        }
      }

    }));
  }

  public synchronized void isSkuOwnedAsync(final String sku, final GoogleV3BillingProcessorListener<Boolean> listener)
  {
    if (log.isDebugEnabled())
    {
      log.debug("Checking for the user inventory");
    }

    setup(new PendingSetupData(null, new OnBillingUnavailibilityListener()
    {

      @Override
      public void onBillingUnvailable()
      {
        // Unavailable billing is reported as not owned.
        listener.onResult(false);
      }

    }, new Runnable()
    {

      @Override
      public void run()
      {
        try
        {
          // Runs synchronously on whichever thread calls run, which is the setup callback's thread
          // or the caller's thread.
          final Inventory inventory = helper.queryInventory(false, null);
          final Purchase purchase = inventory.getPurchase(sku);
          // The sku counts as owned exactly when the inventory holds a purchase for it.
          listener.onResult(purchase != null);
        }
        catch (IabException exception)
        {
          if (log.isWarnEnabled())
          {
            log.warn("Cannot check for the owned sku");
          }
          // Query errors are also reported as not owned.
          listener.onResult(false);
        }
      }

    }));
  }

  public synchronized void consumeAll(final List<String> exceptPurchaseIds)
  {
    if (log.isInfoEnabled())
    {
      log.info("Consuming all In-app Billing owned items");
    }

    // The no-op listener means a setup failure goes unnoticed by the caller.
    setup(new PendingSetupData(null, new OnBillingUnavailibilityListener()
    {

      @Override
      public void onBillingUnvailable()
      {
      }

    }, new Runnable()
    {

      @Override
      public void run()
      {
        if (helper == null)
        {
          // In case the billing processor has been destroyed
          return;
        }

        helper.queryInventoryAsync(false, new QueryInventoryFinishedListener()
        {

          @Override
          public void onQueryInventoryFinished(IabResult result, final Inventory inventory)
          {
            // A failed inventory query is dropped silently; nothing is consumed or logged.
            if (result.isSuccess())
            {
              // We fetch owned items
              if (helper == null)
              {
                // terminate may have set the helper to null between starting the query and this
                // callback.
                return;
              }

              final List<Purchase> toConsumePurchases = new ArrayList<Purchase>();
              final List<Purchase> ownedPurchases = inventory.getAllPurchases();
              for (Purchase ownedPurchase : ownedPurchases)
              {
                // We keep what we need to consume
                if (exceptPurchaseIds == null || exceptPurchaseIds.contains(ownedPurchase.sku) == false)
                {
                  // A null exception list consumes every owned item; otherwise listed skus are
                  // kept. For example, owned A, B and C with exceptions [B] consumes A and C.
                  toConsumePurchases.add(ownedPurchase);
                }
              }
              // We now consume all
              helper.consumeAsync(toConsumePurchases, new OnConsumeMultiFinishedListener()
              {

                // purchases and results are read as parallel lists, with the same index for each
                // item.
                @Override
                public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results)
                {
                  // The results are only logged
                  for (int index = 0; index < purchases.size(); index++)
                  {
                    final Purchase purchase = purchases.get(index);
                    final IabResult purchaseResult = results.get(index);
                    if (log.isInfoEnabled())
                    {
                      log.info("the In-app Billing owned item with id '" + purchase.sku + "' " + (purchaseResult.isSuccess() ? " has been consumed successfully" : "could not be consumed"));
                    }
                    if (purchaseResult.isFailure())
                    {
                      logError(GoogleInAppBillingEventKind.InAnBillingComsumptionError.toString());
                    }
                  }
                }

              });
            }
          }

        });
      }

    }));
  }

  /**
   * Queues work until the helper's one-time asynchronous setup finishes, then runs it; after a
   * successful setup the work runs at once on the calling thread.
   */
  private synchronized void setup(final PendingSetupData pendingSetupData)
  {
    if (helperSetup == false)
    {
      synchronized (pendingSetupDatas)
      {
        // A null list means setup has not started: the first caller creates the list and starts
        // setup, and callers arriving while it runs append to the list.
        if (pendingSetupDatas.get() == null)
        {
          pendingSetupDatas.set(new ArrayList<GoogleV3BillingProcessor.PendingSetupData>());
          pendingSetupDatas.get().add(pendingSetupData);

          helper.startSetup(new OnIabSetupFinishedListener()
          {

            @Override
            public void onIabSetupFinished(IabResult result)
            {
              synchronized (pendingSetupDatas)
              {
                try
                {
                  if (result.isSuccess())
                  {
                    // Set before the queued items run, so setup calls made from inside them run at
                    // once rather than being queued.
                    helperSetup = true;
                    // We run what we had pending
                    for (PendingSetupData data : pendingSetupDatas.get())
                    {
                      data.run();
                    }
                  }
                  else
                  {
                    if (log.isErrorEnabled())
                    {
                      log.error("A problem occurred while setting up the In-app Billing, with result '" + result + "'");
                    }

                    logError(InAppBillingEventKind.InAnBillingUnavailable.toString());
                    // We do not have billing, so we notify we do not support IAB
                    for (PendingSetupData data : pendingSetupDatas.get())
                    {
                      // Every waiting operation gets its dialog dismissed and its unavailability
                      // listener called.
                      data.dismissDialogAndNotify();
                    }
                  }
                }
                finally
                {
                  // Emptied after success or failure, even if a runnable throws; the list itself
                  // stays set, so startSetup is not called again.
                  pendingSetupDatas.get().clear();
                }
              }
            }

          });
        }
        else
        {
          pendingSetupDatas.get().add(pendingSetupData);
        }
      }
    }
    else
    {
      // Setup already succeeded, so the work runs at once on the caller's thread.
      pendingSetupData.run();
    }
  }

  /**
   * Needs initialize to have set activity; it does nothing when no analytics sender was given.
   */
  private void logEvent(String eventKind)
  {
    if (analyticsSender != null)
    {
      analyticsSender.logEvent(activity.getApplicationContext(), eventKind, null);
    }
  }

  /**
   * Sends exactly like logEvent; only the name marks the event as an error.
   */
  private void logError(String eventKind)
  {
    if (analyticsSender != null)
    {
      analyticsSender.logEvent(activity.getApplicationContext(), eventKind, null);
    }
  }

  /**
   * Unchecked cast used by the v3 purchase callback; the caller's listener must really expect
   * Purchase, or the erased type fails inside the listener.
   */
  @SuppressWarnings("unchecked")
  private OnPurchasedListener<Purchase> getListener(OnPurchasedListener<?> onPurchasedListener)
  {
    return (OnPurchasedListener<Purchase>) onPurchasedListener;
  }

}
