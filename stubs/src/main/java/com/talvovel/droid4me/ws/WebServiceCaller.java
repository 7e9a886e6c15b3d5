// Stand-in for droid4me's WebServiceCaller, written from its callers in this app; it is not the real library.
package com.talvovel.droid4me.ws;

import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

public abstract class WebServiceCaller
    implements WebServiceClient
{

  public static final class HttpResponse
  {

    public final InputStream inputStream;

    public final Map<String, List<String>> headers;

    public HttpResponse(InputStream inputStream, Map<String, List<String>> headers)
    {
      this.inputStream = inputStream;
      this.headers = headers;
    }

  }

  /**
   * A file sent in a multipart request; the app never sends one.
   */
  public static final class MultipartFile
  {
  }

  protected static final Logger log = LoggerFactory.getInstance(WebServiceCaller.class);

  private volatile boolean connected = true;

  public void setConnected(boolean connected)
  {
    this.connected = connected;
  }

  protected boolean isConnected()
  {
    return connected;
  }

  /**
   * @param parameters the form parameters of a POST without a body
   * @param body the content sent with a POST, if any
   */
  public abstract HttpResponse runRequest(String url, CallType callType, Map<String, String> parameters,
      Map<String, String> headers, String body, List<MultipartFile> multipartFiles)
      throws CallException;

  public HttpResponse runRequest(String url, CallType callType, Map<String, String> postParameters,
      List<MultipartFile> multipartFiles)
      throws CallException
  {
    return runRequest(url, callType, postParameters, null, null, multipartFiles);
  }

  /**
   * @return {@code prefix[/suffix][?key=value&...]}, the values URL-encoded with {@link #getUrlEncoding()}
   */
  public String computeUri(String methodUriPrefix, String methodUriSuffix, Map<String, String> uriParameters)
  {
    final StringBuilder uri = new StringBuilder(methodUriPrefix);
    if (methodUriSuffix != null)
    {
      uri.append('/').append(methodUriSuffix);
    }
    if (uriParameters != null && uriParameters.isEmpty() == false)
    {
      uri.append('?').append(encode(uriParameters, getUrlEncoding()));
    }
    return uri.toString();
  }

  protected static String encode(Map<String, String> parameters, String encoding)
  {
    final StringBuilder encoded = new StringBuilder();
    try
    {
      for (Map.Entry<String, String> parameter : parameters.entrySet())
      {
        encoded.append(encoded.length() == 0 ? "" : "&").append(URLEncoder.encode(parameter.getKey(), encoding)).append('=').append(
            URLEncoder.encode(parameter.getValue(), encoding));
      }
    }
    catch (UnsupportedEncodingException exception)
    {
      throw new IllegalArgumentException(exception);
    }
    return encoded.toString();
  }

  protected abstract String getContentEncoding();

  protected abstract String getUrlEncoding();

}
