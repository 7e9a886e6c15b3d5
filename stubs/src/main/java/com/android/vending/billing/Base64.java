// Stand-in for the Base64 helper of Google's In-app Billing sample (com.android.vending.billing.Base64).
// It is not the real sample class: it runs on java.util.Base64 (standard alphabet, with padding).
package com.android.vending.billing;

public final class Base64
{

  /**
   * Encodes on one line, without line breaks.
   */
  public static String encode(byte[] source)
  {
    return java.util.Base64.getEncoder().encodeToString(source);
  }

  /**
   * Decodes leniently: line breaks and other characters outside the alphabet are skipped.
   */
  public static byte[] decode(String source)
  {
    return java.util.Base64.getMimeDecoder().decode(source);
  }

}
