// Stand-in for the ResponseHandler of Google's In-app Billing v1 sample (com.android.vending.billing.ResponseHandler).
// It is not the real sample class: it keeps the registered observers and hands them the answers of the
// BillingService stand-in.
package com.android.vending.billing;

import com.android.vending.billing.BillingService.RequestPurchase;
import com.android.vending.billing.Consts.PurchaseState;
import com.android.vending.billing.Consts.ResponseCode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ResponseHandler
{

  public interface OnPurchaseStateChangeListener
  {

    void onPurchaseStateChange(PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload);

  }

  private static final List<PurchaseObserver> observers = new CopyOnWriteArrayList<PurchaseObserver>();

  public static void register(PurchaseObserver observer)
  {
    observers.add(observer);
  }

  public static void unregister(PurchaseObserver observer)
  {
    observers.remove(observer);
  }

  static void checkBillingSupportedResponse(boolean supported)
  {
    for (PurchaseObserver observer : observers)
    {
      observer.onBillingSupported(supported);
    }
  }

  static void responseCodeReceived(RequestPurchase request, ResponseCode responseCode)
  {
    for (PurchaseObserver observer : observers)
    {
      observer.onRequestPurchaseResponse(request, responseCode);
    }
  }

  static void purchaseResponse(PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload)
  {
    for (PurchaseObserver observer : observers)
    {
      observer.onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
    }
  }

}
