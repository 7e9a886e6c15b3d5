// Stand-in for droid4me's WebServiceClient, written from its callers in this app; it is not the real library.
package com.talvovel.droid4me.ws;

public interface WebServiceClient
{

  final class CallException
      extends Exception
  {

    private static final long serialVersionUID = 1L;

    public CallException(String message)
    {
      super(message);
    }

    public CallException(Throwable cause)
    {
      super(cause);
    }

  }

  enum CallType
  {
    Get, Post
  }

  final class HttpCallTypeAndBody
  {

    public final String url;

    public final CallType callType;

    public final String body;

    public HttpCallTypeAndBody(String url, CallType callType, String body)
    {
      this.url = url;
      this.callType = callType;
      this.body = body;
    }

  }

}
