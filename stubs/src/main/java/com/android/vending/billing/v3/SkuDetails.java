// Stand-in for the SkuDetails of Google's In-app Billing v3 sample (com.android.vending.billing.v3.SkuDetails).
// It is not the real sample class: the code reads none of its members, so it only names the item.
package com.android.vending.billing.v3;

public class SkuDetails
{

  final String sku;

  SkuDetails(String sku)
  {
    this.sku = sku;
  }

}
