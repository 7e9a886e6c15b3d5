// Stand-in for droid4me's Business, written from its callers in this app; it is not the real library.
package com.talvovel.droid4me.bo;

import com.talvovel.droid4me.cache.Persistence;

public final class Business
{

  public static final class BusinessException
      extends Exception
  {

    private static final long serialVersionUID = 1L;

  }

  public static final class NoUriInputStreamerException
      extends Exception
  {

    private static final long serialVersionUID = 1L;

  }

  /**
   * Business objects stored in a {@link Persistence} under the URI computed from their parameter.
   */
  public static abstract class ObjectCached<BusinessObjectType, ParameterType, InputExceptionType extends Exception>
  {

    public final Persistence persistence;

    public ObjectCached(Persistence persistence)
    {
      this.persistence = persistence;
    }

    public abstract String computeUri(ParameterType parameter);

    /**
     * @return the value when nothing is stored under the URI
     */
    public abstract BusinessObjectType onNullInputStream(ParameterType parameter, String uri);

  }

}
