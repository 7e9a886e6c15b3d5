// Stand-in for the droid4me SmartSplashScreenActivity of the maker's missing library, written from the app's call sites
// for this project; it is not the real library.
package com.talvovel.droid4me.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.support.v7.app.SmartAppCompatActivity;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A splash screen: once its business objects are retrieved, it records that its class is initialized, then starts the
 * activity it was redirected from, or else its next activity, and finishes.
 *
 * @param <AggregateClass> the type of the aggregate
 * @param <BusinessObjectClass> the type of the business objects
 */
public abstract class SmartSplashScreenActivity<AggregateClass, BusinessObjectClass>
    extends SmartAppCompatActivity<AggregateClass>
{

  private static final Map<Class<?>, Date> initializationDates = new ConcurrentHashMap<Class<?>, Date>();

  /**
   * @return when the splash screen of that class was over in this process, or {@code null} if it has not been yet
   */
  public static Date isInitialized(Class<? extends SmartSplashScreenActivity<?, ?>> splashScreenActivityClass)
  {
    return initializationDates.get(splashScreenActivityClass);
  }

  /**
   * Set when the external storage is required but missing: the splash screen then does nothing more.
   */
  private boolean stopped;

  protected boolean requiresExternalStorage()
  {
    return false;
  }

  protected void onNoExternalStorage()
  {
    finish();
  }

  protected abstract Class<? extends Activity> getNextActivity();

  protected abstract void onRetrieveDisplayObjectsCustom();

  protected abstract BusinessObjectClass onRetrieveBusinessObjectsCustom()
      throws LifeCycle.BusinessObjectUnavailableException;

  public final void onRetrieveDisplayObjects()
  {
    if (requiresExternalStorage() == true && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == false)
    {
      stopped = true;
      onNoExternalStorage();
      return;
    }
    onRetrieveDisplayObjectsCustom();
  }

  public final void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    if (stopped == false)
    {
      onRetrieveBusinessObjectsCustom();
    }
  }

  public final void onFulfillDisplayObjects()
  {
    if (stopped == true)
    {
      return;
    }
    initializationDates.put(getClass(), new Date());
    final Intent callingIntent = getIntent().getParcelableExtra(ActivityController.CALLING_INTENT);
    startActivity(callingIntent != null ? callingIntent : new Intent(this, getNextActivity()));
    finish();
  }

  public final void onSynchronizeDisplayObjects()
  {
  }

}
