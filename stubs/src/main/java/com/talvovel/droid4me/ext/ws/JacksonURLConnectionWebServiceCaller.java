// Stand-in for droid4me's JacksonURLConnectionWebServiceCaller, written from its callers in this app; it is not the real
// library.
package com.talvovel.droid4me.ext.ws;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talvovel.droid4me.ws.WebServiceCaller;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

/**
 * Runs the requests with {@link HttpURLConnection} and reads JSON with Jackson. A POST sends its body, or else its
 * parameters as an {@code application/x-www-form-urlencoded} form, in {@link #getContentEncoding()}.
 */
public abstract class JacksonURLConnectionWebServiceCaller
    extends WebServiceCaller
{

  public static final class JacksonParser
  {

    private final ObjectMapper objectMapper = new ObjectMapper();

    public <T> T deserializeJson(InputStream inputStream, TypeReference<T> typeReference)
        throws CallException
    {
      try
      {
        return objectMapper.readValue(inputStream, typeReference);
      }
      catch (IOException exception)
      {
        throw new CallException(exception);
      }
    }

  }

  protected final JacksonParser jacksonParser = new JacksonParser();

  private final int readTimeOutInMilliseconds;

  private final int connectTimeOutInMilliseconds;

  private final boolean followRedirects;

  protected JacksonURLConnectionWebServiceCaller(int readTimeOutInMilliseconds, int connectTimeOutInMilliseconds,
      boolean followRedirects)
  {
    this.readTimeOutInMilliseconds = readTimeOutInMilliseconds;
    this.connectTimeOutInMilliseconds = connectTimeOutInMilliseconds;
    this.followRedirects = followRedirects;
  }

  @Override
  public HttpResponse runRequest(String url, CallType callType, Map<String, String> parameters,
      Map<String, String> headers, String body, List<MultipartFile> multipartFiles)
      throws CallException
  {
    if (isConnected() == false)
    {
      throw new CallException("No network connectivity for '" + url + "'");
    }
    try
    {
      final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setReadTimeout(readTimeOutInMilliseconds);
      connection.setConnectTimeout(connectTimeOutInMilliseconds);
      connection.setInstanceFollowRedirects(followRedirects);
      connection.setRequestMethod(callType == CallType.Post ? "POST" : "GET");
      if (headers != null)
      {
        for (Map.Entry<String, String> header : headers.entrySet())
        {
          connection.setRequestProperty(header.getKey(), header.getValue());
        }
      }
      if (callType == CallType.Post)
      {
        final Charset charset = Charset.forName(getContentEncoding());
        final String content = body != null ? body : encode(parameters, charset.name());
        if (body == null)
        {
          connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset.name());
        }
        connection.setDoOutput(true);
        final OutputStream outputStream = connection.getOutputStream();
        outputStream.write(content.getBytes(charset));
        outputStream.close();
      }
      final int statusCode = connection.getResponseCode();
      if (statusCode / 100 != 2)
      {
        throw new CallException("The request '" + url + "' answered with the status " + statusCode);
      }
      return new HttpResponse(connection.getInputStream(), connection.getHeaderFields());
    }
    catch (IOException exception)
    {
      throw new CallException(exception);
    }
  }

}
