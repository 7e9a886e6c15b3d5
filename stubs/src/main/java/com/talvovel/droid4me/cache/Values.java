// Stand-in for droid4me's Values, written from its callers in this app; it is not the real library.
package com.talvovel.droid4me.cache;

import java.util.HashMap;
import java.util.Map;

public final class Values
{

  public static final class CacheException
      extends Exception
  {

    private static final long serialVersionUID = 1L;

    public CacheException(Throwable cause)
    {
      super(cause);
    }

  }

  /**
   * Values kept in memory per parameter, loaded through and saved through a {@link Cacher}: the same instance is handed
   * out for a parameter until it is set or removed.
   */
  public static class BackedCachedMap<BusinessObjectType, UriType, ParameterType, ParseExceptionType extends Exception, StreamerExceptionType extends Exception, InputExceptionType extends Exception>
  {

    private final Cacher<BusinessObjectType, UriType, ParameterType, ParseExceptionType, StreamerExceptionType, InputExceptionType> cacher;

    private final Map<ParameterType, BusinessObjectType> values = new HashMap<ParameterType, BusinessObjectType>();

    public BackedCachedMap(
        Cacher<BusinessObjectType, UriType, ParameterType, ParseExceptionType, StreamerExceptionType, InputExceptionType> cacher)
    {
      this.cacher = cacher;
    }

    /**
     * @param fromCache whether the value in memory may be returned; otherwise it is read again from the persistence
     * @param instructions not used
     */
    public synchronized BusinessObjectType getValue(boolean fromCache, Object instructions, ParameterType parameter)
        throws CacheException
    {
      if (fromCache == false || values.containsKey(parameter) == false)
      {
        values.put(parameter, cacher.getValue(parameter));
      }
      return values.get(parameter);
    }

    public synchronized void setValue(ParameterType parameter, BusinessObjectType value)
        throws CacheException
    {
      cacher.setValue(parameter, value);
      values.put(parameter, value);
    }

    public synchronized void remove(ParameterType parameter)
        throws CacheException
    {
      cacher.remove(parameter);
      values.remove(parameter);
    }

  }

  /**
   * A single value saved through a {@link Cacher}; a {@code null} value removes it.
   */
  public static class BackedCachedValue<BusinessObjectType, UriType, ParameterType, ParseExceptionType extends Exception, StreamerExceptionType extends Exception, InputExceptionType extends Exception>
  {

    private final Cacher<BusinessObjectType, UriType, ParameterType, ParseExceptionType, StreamerExceptionType, InputExceptionType> cacher;

    public BackedCachedValue(
        Cacher<BusinessObjectType, UriType, ParameterType, ParseExceptionType, StreamerExceptionType, InputExceptionType> cacher)
    {
      this.cacher = cacher;
    }

    public synchronized void setValue(ParameterType parameter, BusinessObjectType value)
        throws CacheException
    {
      cacher.setValue(parameter, value);
    }

  }

}
