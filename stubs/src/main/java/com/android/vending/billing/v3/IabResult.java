// Stand-in for the IabResult of Google's In-app Billing v3 sample (com.android.vending.billing.v3.IabResult).
// It is not the real sample class: the outcome of a request to the IabHelper stand-in.
package com.android.vending.billing.v3;

public class IabResult
{

  private final int response;

  private final String message;

  public IabResult(int response, String message)
  {
    this.response = response;
    this.message = message;
  }

  /**
   * @return 0 on success, -1005 when the purchase was cancelled, another code on an error
   */
  public int getResponse()
  {
    return response;
  }

  public boolean isSuccess()
  {
    return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
  }

  public boolean isFailure()
  {
    return isSuccess() == false;
  }

  @Override
  public String toString()
  {
    return "IabResult: " + message + " (response: " + response + ")";
  }

}
