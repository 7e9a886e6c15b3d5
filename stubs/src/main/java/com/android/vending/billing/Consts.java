// Stand-in for the constants of Google's In-app Billing v1 sample (com.android.vending.billing.Consts).
// It is not the real sample class: only the two enums the code uses.
package com.android.vending.billing;

public final class Consts
{

  /**
   * The state of an order, as the Play Store reports it.
   */
  public enum PurchaseState
  {
    PURCHASED, CANCELED, REFUNDED
  }

  /**
   * The answer of the Play Store to a request.
   */
  public enum ResponseCode
  {
    RESULT_OK, RESULT_USER_CANCELED, RESULT_ITEM_UNAVAILABLE
  }

}
