// Stand-in for the IabHelper of Google's In-app Billing v3 sample (com.android.vending.billing.v3.IabHelper).
// It is not the real sample class and binds to no Play Store: it answers on this machine, as the Play Store billing
// service would, before each method returns. Setup succeeds; the owned items are those kept by PlayStoreStandIn, so
// none at first; a purchase ends without payment (cancelled, -1005) unless a test has set PlayStoreStandIn.paid.
package com.android.vending.billing.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.PlayStoreStandIn;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class IabHelper
{

  public interface OnIabSetupFinishedListener
  {

    void onIabSetupFinished(IabResult result);

  }

  public interface OnIabPurchaseFinishedListener
  {

    void onIabPurchaseFinished(IabResult result, Purchase purchase);

  }

  public interface QueryInventoryFinishedListener
  {

    void onQueryInventoryFinished(IabResult result, Inventory inventory);

  }

  public interface OnConsumeFinishedListener
  {

    void onConsumeFinished(Purchase purchase, IabResult result);

  }

  public interface OnConsumeMultiFinishedListener
  {

    void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);

  }

  public static final int BILLING_RESPONSE_RESULT_OK = 0;

  public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

  public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

  public static final int IABHELPER_USER_CANCELLED = -1005;

  private static final String TAG = "IabHelper";

  private Context context;

  private boolean debugLogging;

  /**
   * The public key is ignored, so no purchase signature is checked, unlike the sample, which keeps
   * the key to verify each purchase.
   */
  public IabHelper(Context context, String base64PublicKey)
  {
    this.context = context.getApplicationContext();
  }

  public void enableDebugLogging(boolean enable)
  {
    debugLogging = enable;
  }

  public void startSetup(OnIabSetupFinishedListener listener)
  {
    logDebug("Billing service connected");
    // This reports success at once, unlike the sample, which first binds to the Play Store billing
    // service and reports when it connects.
    listener.onIabSetupFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Setup successful."));
  }

  /**
   * The purchase flow ends within launchPurchaseFlow, so no activity result belongs to it.
   */
  public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
  {
    return false;
  }

  /**
   * No purchase screen is started and the listener hears the outcome here, unlike the sample,
   * which reports it through handleActivityResult.
   */
  public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
  {
    checkNotDisposed();
    logDebug("Purchase of '" + sku + "', paid: " + PlayStoreStandIn.paid);
    if (PlayStoreStandIn.paid == false)
    {
      listener.onIabPurchaseFinished(new IabResult(IabHelper.IABHELPER_USER_CANCELLED, "User canceled."), null);
    }
    else if (PlayStoreStandIn.getOwnedSkus(context).contains(sku) == true)
    {
      listener.onIabPurchaseFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned."), null);
    }
    else
    {
      PlayStoreStandIn.setOwned(context, sku, true);
      listener.onIabPurchaseFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(sku));
    }
  }

  public void dispose()
  {
    context = null;
  }

  public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener)
  {
    // This consumes on the calling thread, unlike the sample, which consumes on a background
    // thread.
    listener.onConsumeFinished(purchase, consume(purchase));
  }

  public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener)
  {
    final List<IabResult> results = new ArrayList<IabResult>();
    for (Purchase purchase : purchases)
    {
      results.add(consume(purchase));
    }
    listener.onConsumeMultiFinished(purchases, results);
  }

  /**
   * Puts the details of the given items into the inventory.
   *
   * @return the response code of the Play Store
   */
  public int querySkuDetails(String itemType, Inventory inventory, List<String> skus)
      throws RemoteException, JSONException
  {
    for (String sku : skus)
    {
      inventory.addSkuDetails(new SkuDetails(sku));
    }
    return IabHelper.BILLING_RESPONSE_RESULT_OK;
  }

  public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus)
      throws IabException
  {
    checkNotDisposed();
    final Inventory inventory = new Inventory();
    for (String sku : PlayStoreStandIn.getOwnedSkus(context))
    {
      inventory.addPurchase(new Purchase(sku));
      if (querySkuDetails == true)
      {
        inventory.addSkuDetails(new SkuDetails(sku));
      }
    }
    if (querySkuDetails == true && moreSkus != null)
    {
      for (String sku : moreSkus)
      {
        inventory.addSkuDetails(new SkuDetails(sku));
      }
    }
    logDebug("Inventory: " + inventory.getAllPurchases().size() + " owned item(s)");
    return inventory;
  }

  public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener)
  {
    try
    {
      listener.onQueryInventoryFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), queryInventory(querySkuDetails, null));
    }
    catch (IabException exception)
    {
      listener.onQueryInventoryFinished(new IabResult(-1003, exception.getMessage()), null);
    }
  }

  private IabResult consume(Purchase purchase)
  {
    checkNotDisposed();
    if (PlayStoreStandIn.getOwnedSkus(context).contains(purchase.sku) == false)
    {
      return new IabResult(IabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.sku);
    }
    PlayStoreStandIn.setOwned(context, purchase.sku, false);
    return new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.sku);
  }

  private void checkNotDisposed()
  {
    if (context == null)
    {
      throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }
  }

  private void logDebug(String message)
  {
    if (debugLogging == true)
    {
      Log.d(IabHelper.TAG, message);
    }
  }

}
