// Stand-in for droid4me's WSUriStreamParser, written from its callers in this app; it is not the real library.
package com.talvovel.droid4me.ws;

public final class WSUriStreamParser
{

  /**
   * For one parameter value: the request that fetches the value, and the URI it is kept under in the persistence.
   */
  public interface KeysAggregator<ParameterType>
  {

    WebServiceClient.HttpCallTypeAndBody getSourceLocator();

    String getIOStreamerUri();

  }

}
