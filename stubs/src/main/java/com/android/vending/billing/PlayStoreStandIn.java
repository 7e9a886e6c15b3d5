// Part of the billing stand-ins (not a class of the real Play Store or of Google's billing sample): the answers
// of the Play Store billing service on this machine, shared by the v1 (BillingService) and v3 (IabHelper) stand-ins.
// Purchases end without payment unless a test sets paid; the items bought are kept in shared preferences.
package com.android.vending.billing;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public final class PlayStoreStandIn
{

  /**
   * When false, as in the app, every purchase ends without payment. Only tests set it to true, to get paid
   * purchases.
   */
  public static volatile boolean paid;

  private static final String OWNED_SKUS_KEY = "ownedSkus";

  public static synchronized Set<String> getOwnedSkus(Context context)
  {
    return new HashSet<String>(getPreferences(context).getStringSet(PlayStoreStandIn.OWNED_SKUS_KEY, new HashSet<String>()));
  }

  public static synchronized void setOwned(Context context, String sku, boolean owned)
  {
    final Set<String> skus = getOwnedSkus(context);
    if (owned == true)
    {
      skus.add(sku);
    }
    else
    {
      skus.remove(sku);
    }
    getPreferences(context).edit().putStringSet(PlayStoreStandIn.OWNED_SKUS_KEY, skus).commit();
  }

  private static SharedPreferences getPreferences(Context context)
  {
    return context.getApplicationContext().getSharedPreferences("playStoreStandIn", Context.MODE_PRIVATE);
  }

}
