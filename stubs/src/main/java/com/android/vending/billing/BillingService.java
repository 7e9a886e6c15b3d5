// Stand-in for the BillingService of Google's In-app Billing v1 sample (com.android.vending.billing.BillingService).
// It is not the real sample class and binds to no Play Store: it answers on this machine, through the observers
// registered on ResponseHandler, as the Play Store would. Billing is supported; a purchase ends without payment
// (the user cancels) unless a test has set PlayStoreStandIn.paid, when it is paid and reported PURCHASED.
package com.android.vending.billing;

import android.content.Context;

import com.android.vending.billing.Consts.PurchaseState;
import com.android.vending.billing.Consts.ResponseCode;

public class BillingService
{

  /**
   * A purchase request sent to the Play Store.
   */
  public static final class RequestPurchase
  {

    public final String mProductId;

    public final String mDeveloperPayload;

    private RequestPurchase(String productId, String developerPayload)
    {
      this.mProductId = productId;
      this.mDeveloperPayload = developerPayload;
    }

  }

  /**
   * A request to restore the transactions of the user.
   */
  public static final class RestoreTransactions
  {

  }

  private Context context;

  public void setContext(Context context)
  {
    this.context = context;
  }

  /**
   * Billing is supported on this machine: the registered observers are told at once.
   */
  public boolean checkBillingSupported()
  {
    ResponseHandler.checkBillingSupportedResponse(true);
    return true;
  }

  /**
   * Sends the request, whose answers reach the registered observers before this method returns.
   *
   * @return whether the request could be sent
   */
  public boolean requestPurchase(String productId, String developerPayload)
  {
    if (context == null)
    {
      return false;
    }
    final RequestPurchase request = new RequestPurchase(productId, developerPayload);
    if (PlayStoreStandIn.paid == false)
    {
      ResponseHandler.responseCodeReceived(request, ResponseCode.RESULT_USER_CANCELED);
    }
    else
    {
      ResponseHandler.responseCodeReceived(request, ResponseCode.RESULT_OK);
      ResponseHandler.purchaseResponse(PurchaseState.PURCHASED, productId, 1, System.currentTimeMillis(), developerPayload);
    }
    return true;
  }

  public void unbind()
  {
    context = null;
  }

}
