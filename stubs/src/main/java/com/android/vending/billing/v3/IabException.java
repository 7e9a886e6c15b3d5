// Stand-in for the IabException of Google's In-app Billing v3 sample (com.android.vending.billing.v3.IabException).
// It is not the real sample class: a failed request to the IabHelper stand-in.
package com.android.vending.billing.v3;

public class IabException
    extends Exception
{

  private static final long serialVersionUID = 1L;

  public IabException(IabResult result)
  {
    super(result.toString());
  }

}
