// Stand-in for the Purchase of Google's In-app Billing v3 sample (com.android.vending.billing.v3.Purchase).
// It is not the real sample class: an item the user owns in the IabHelper stand-in.
package com.android.vending.billing.v3;

public class Purchase
{

  public final String sku;

  Purchase(String sku)
  {
    this.sku = sku;
  }

}
