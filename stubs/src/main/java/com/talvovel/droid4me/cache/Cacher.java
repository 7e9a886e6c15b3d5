// Stand-in for droid4me's Cacher, written from its callers in this app; it is not the real library.
package com.talvovel.droid4me.cache;

import com.talvovel.droid4me.bo.Business.ObjectCached;
import com.talvovel.droid4me.cache.Values.CacheException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Reads, writes and removes the business objects of an {@link ObjectCached} in its persistence, with Java serialization.
 */
public class Cacher<BusinessObjectType, UriType, ParameterType, ParseExceptionType extends Exception, StreamerExceptionType extends Exception, InputExceptionType extends Exception>
{

  private final ObjectCached<BusinessObjectType, ParameterType, InputExceptionType> objectCached;

  public Cacher(ObjectCached<BusinessObjectType, ParameterType, InputExceptionType> objectCached)
  {
    this.objectCached = objectCached;
  }

  @SuppressWarnings("unchecked")
  BusinessObjectType getValue(ParameterType parameter)
      throws CacheException
  {
    final String uri = objectCached.computeUri(parameter);
    try
    {
      final Persistence.Entry entry = objectCached.persistence.read(uri);
      if (entry == null)
      {
        return objectCached.onNullInputStream(parameter, uri);
      }
      return (BusinessObjectType) new ObjectInputStream(new ByteArrayInputStream(entry.contents)).readObject();
    }
    catch (Persistence.PersistenceException | IOException | ClassNotFoundException exception)
    {
      throw new CacheException(exception);
    }
  }

  /**
   * A {@code null} value removes the stored one.
   */
  void setValue(ParameterType parameter, BusinessObjectType value)
      throws CacheException
  {
    if (value == null)
    {
      remove(parameter);
      return;
    }
    try
    {
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      final ObjectOutputStream objectOutputStream = new ObjectOutputStream(bytes);
      objectOutputStream.writeObject(value);
      objectOutputStream.close();
      objectCached.persistence.write(objectCached.computeUri(parameter), bytes.toByteArray(), System.currentTimeMillis());
    }
    catch (Persistence.PersistenceException | IOException exception)
    {
      throw new CacheException(exception);
    }
  }

  void remove(ParameterType parameter)
      throws CacheException
  {
    try
    {
      objectCached.persistence.remove(objectCached.computeUri(parameter));
    }
    catch (Persistence.PersistenceException exception)
    {
      throw new CacheException(exception);
    }
  }

}
