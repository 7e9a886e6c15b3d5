// Stand-in for droid4me's BackedWSUriStreamParser, written from its callers in this app; it is not the real library.
package com.talvovel.droid4me.wscache;

import com.talvovel.droid4me.cache.Persistence;
import com.talvovel.droid4me.cache.Values.CacheException;
import com.talvovel.droid4me.ws.WSUriStreamParser.KeysAggregator;
import com.talvovel.droid4me.ws.WebServiceCaller;
import com.talvovel.droid4me.ws.WebServiceClient;
import com.talvovel.droid4me.ws.WebServiceClient.HttpCallTypeAndBody;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public final class BackedWSUriStreamParser
{

  /**
   * A web value fetched through a {@link WebServiceCaller}, kept in a {@link Persistence} with the time it was fetched at.
   */
  public static abstract class BackedUriStreamedValue<BusinessObjectType, ParameterType, ParseExceptionType extends Exception, StreamerExceptionType extends Exception>
  {

    public final class Backed
    {

      /**
       * @param fromCache when true, the value kept in the persistence is taken when it is younger than
       *          {@code retentionPeriodInMilliseconds}; when false, the value is fetched again, and the one kept is taken
       *          only when that call fails and it is younger than {@code retentionPeriodInMilliseconds}
       * @param instructions not used
       */
      public synchronized BusinessObjectType getRetentionValue(boolean fromCache, long retentionPeriodInMilliseconds,
          Object instructions, ParameterType parameter)
          throws CacheException
      {
        final long now = System.currentTimeMillis();
        final KeysAggregator<ParameterType> keys = computeUri(parameter);
        try
        {
          final Persistence.Entry entry = persistence.read(keys.getIOStreamerUri());
          final boolean retained = entry != null && now - entry.lastUpdate < retentionPeriodInMilliseconds;
          byte[] contents = retained == true ? entry.contents : null;
          if (fromCache == false || retained == false)
          {
            try
            {
              final HttpCallTypeAndBody source = keys.getSourceLocator();
              contents = readAll(webServiceCaller.runRequest(source.url, source.callType, null, null, source.body,
                  null).inputStream);
              persistence.write(keys.getIOStreamerUri(), contents, now);
            }
            catch (WebServiceClient.CallException exception)
            {
              if (retained == false)
              {
                throw exception;
              }
            }
          }
          return parse(parameter, null, new ByteArrayInputStream(contents));
        }
        catch (Exception exception)
        {
          throw new CacheException(exception);
        }
      }

    }

    public final Backed backed = new Backed();

    private final Persistence persistence;

    private final WebServiceCaller webServiceCaller;

    public BackedUriStreamedValue(Persistence persistence, WebServiceCaller webServiceCaller)
    {
      this.persistence = persistence;
      this.webServiceCaller = webServiceCaller;
    }

    public abstract KeysAggregator<ParameterType> computeUri(ParameterType parameter);

    public String computeUri(String methodUriPrefix, String methodUriSuffix, Map<String, String> uriParameters)
    {
      return webServiceCaller.computeUri(methodUriPrefix, methodUriSuffix, uriParameters);
    }

    public abstract BusinessObjectType parse(ParameterType parameter, Map<String, List<String>> headers,
        InputStream inputStream)
        throws ParseExceptionType;

    private static byte[] readAll(InputStream inputStream)
        throws IOException
    {
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      final byte[] buffer = new byte[8192];
      int count;
      while ((count = inputStream.read(buffer)) != -1)
      {
        bytes.write(buffer, 0, count);
      }
      inputStream.close();
      return bytes.toByteArray();
    }

  }

}
