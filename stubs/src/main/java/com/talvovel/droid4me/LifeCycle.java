// Stand-in for the droid4me LifeCycle type of the maker's missing library, written from the app's call sites for this
// project; it is not the real library.
package com.talvovel.droid4me;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The steps of a screen: the display objects are retrieved, then the business objects, then the display is fulfilled and
 * synchronized with the business objects.
 */
public interface LifeCycle
{

  /**
   * On a class, makes {@link #onRetrieveBusinessObjects()} run on a worker thread instead of the UI thread.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  @interface BusinessObjectsRetrievalAsynchronousPolicy
  {

  }

  /**
   * Thrown when the business objects of a screen cannot be retrieved.
   */
  class BusinessObjectUnavailableException
      extends Exception
  {

    private static final long serialVersionUID = 1L;

    public BusinessObjectUnavailableException(Throwable cause)
    {
      super(cause);
    }

  }

  void onRetrieveDisplayObjects();

  void onRetrieveBusinessObjects()
      throws BusinessObjectUnavailableException;

  void onFulfillDisplayObjects();

  void onSynchronizeDisplayObjects();

}
