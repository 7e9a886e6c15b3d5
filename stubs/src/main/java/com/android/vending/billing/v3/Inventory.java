// Stand-in for the Inventory of Google's In-app Billing v3 sample (com.android.vending.billing.v3.Inventory).
// It is not the real sample class: the owned items and item details that the IabHelper stand-in puts in it.
package com.android.vending.billing.v3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory
{

  private final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();

  private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

  public SkuDetails getSkuDetails(String sku)
  {
    return skuDetails.get(sku);
  }

  public Purchase getPurchase(String sku)
  {
    return purchases.get(sku);
  }

  public List<Purchase> getAllPurchases()
  {
    return new ArrayList<Purchase>(purchases.values());
  }

  void addSkuDetails(SkuDetails details)
  {
    skuDetails.put(details.sku, details);
  }

  void addPurchase(Purchase purchase)
  {
    purchases.put(purchase.sku, purchase);
  }

}
