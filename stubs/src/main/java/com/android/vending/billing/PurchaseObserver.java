// Stand-in for the PurchaseObserver of Google's In-app Billing v1 sample (com.android.vending.billing.PurchaseObserver).
// It is not the real sample class: the answers of the BillingService stand-in reach its methods through
// ResponseHandler, on the thread that sent the request.
package com.android.vending.billing;

import android.app.Activity;
import android.os.Handler;

import com.android.vending.billing.BillingService.RequestPurchase;
import com.android.vending.billing.BillingService.RestoreTransactions;
import com.android.vending.billing.Consts.PurchaseState;
import com.android.vending.billing.Consts.ResponseCode;

public abstract class PurchaseObserver
{

  public PurchaseObserver(Activity activity, Handler handler)
  {
  }

  public abstract void onBillingSupported(boolean supported);

  public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload);

  public abstract void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode);

  public abstract void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode);

}
