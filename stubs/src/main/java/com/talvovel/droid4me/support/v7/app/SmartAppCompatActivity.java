// Stand-in for the droid4me SmartAppCompatActivity of the maker's missing library, written from the app's call sites for
// this project; it is not the real library.
package com.talvovel.droid4me.support.v7.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.ActivityController;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.Smartable;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * An activity which goes through the {@link LifeCycle} steps: when created, unless redirected, it sends the interceptor
 * its onCreate event, retrieves its display objects, registers its broadcast listener, retrieves its business objects (on
 * a worker thread when the class is annotated {@link LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy}), then, posted
 * to the UI thread, fulfills and synchronizes its display. It sends the interceptor the events of its own life cycle.
 *
 * @param <AggregateClass> the type of the aggregate
 */
public abstract class SmartAppCompatActivity<AggregateClass>
    extends AppCompatActivity
    implements Smartable<AggregateClass>
{

  private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory()
  {
    public Thread newThread(Runnable runnable)
    {
      final Thread thread = new Thread(runnable, "droid4me-retrieval");
      thread.setDaemon(true);
      return thread;
    }
  });

  private final Handler handler = new Handler(Looper.getMainLooper());

  /**
   * Keeps two retrievals of the business objects of this activity from running at the same time.
   */
  private final Object retrievalLock = new Object();

  private AggregateClass aggregate;

  /**
   * Set when the activity gave way to another one: it then has no life cycle.
   */
  private boolean redirected;

  private boolean fulfilled;

  private boolean resumed;

  private BroadcastReceiver broadcastReceiver;

  /**
   * The refresh waiting for the activity to be fulfilled and resumed.
   */
  private boolean refreshPending;

  private boolean refreshRetrievesBusinessObjects;

  private final List<Runnable> refreshOnOvers = new ArrayList<Runnable>();

  public AggregateClass getAggregate()
  {
    return aggregate;
  }

  public void setAggregate(AggregateClass aggregate)
  {
    this.aggregate = aggregate;
  }

  /**
   * @return a handler of the UI thread
   */
  public Handler getHandler()
  {
    return handler;
  }

  public SharedPreferences getPreferences()
  {
    return PreferenceManager.getDefaultSharedPreferences(this);
  }

  /**
   * Retrieves the business objects again if asked, then synchronizes the display and runs {@code onOver} on the UI thread.
   * Unless {@code immediately}, this waits for the activity to be resumed; the refreshes asked meanwhile are run as one.
   * Called on the UI thread.
   */
  public void refreshBusinessObjectsAndDisplay(boolean retrieveBusinessObjects, Runnable onOver, boolean immediately)
  {
    refreshPending = true;
    refreshRetrievesBusinessObjects |= retrieveBusinessObjects;
    if (onOver != null)
    {
      refreshOnOvers.add(onOver);
    }
    if (fulfilled == true && (resumed == true || immediately == true))
    {
      runPendingRefresh();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    final Intent redirection = ActivityController.getInstance().needsRedirection(this);
    if (redirection != null)
    {
      redirected = true;
      startActivity(redirection);
      finish();
      return;
    }
    onLifeCycleEvent(ActivityController.Interceptor.InterceptorEvent.onCreate);
    try
    {
      onRetrieveDisplayObjects();
    }
    catch (Throwable throwable)
    {
      ActivityController.getInstance().handleException(this, null, throwable);
      return;
    }
    if (this instanceof AppPublics.BroadcastListenerProvider)
    {
      final AppPublics.BroadcastListener broadcastListener = ((AppPublics.BroadcastListenerProvider) this).getBroadcastListener();
      broadcastReceiver = new BroadcastReceiver()
      {
        @Override
        public void onReceive(Context context, Intent intent)
        {
          broadcastListener.onReceive(intent);
        }
      };
      LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, broadcastListener.getIntentFilter());
    }
    retrieveBusinessObjectsAndDisplay(true, true, new ArrayList<Runnable>());
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    onLifeCycleEvent(ActivityController.Interceptor.InterceptorEvent.onStart);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    resumed = true;
    onLifeCycleEvent(ActivityController.Interceptor.InterceptorEvent.onResume);
    if (refreshPending == true && fulfilled == true)
    {
      runPendingRefresh();
    }
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    resumed = false;
    onLifeCycleEvent(ActivityController.Interceptor.InterceptorEvent.onPause);
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    onLifeCycleEvent(ActivityController.Interceptor.InterceptorEvent.onStop);
  }

  @Override
  protected void onDestroy()
  {
    if (broadcastReceiver != null)
    {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }
    super.onDestroy();
    onLifeCycleEvent(ActivityController.Interceptor.InterceptorEvent.onDestroy);
  }

  private void onLifeCycleEvent(ActivityController.Interceptor.InterceptorEvent event)
  {
    if (redirected == false)
    {
      ActivityController.getInstance().onLifeCycleEvent(this, null, event);
    }
  }

  private void runPendingRefresh()
  {
    final boolean retrieveBusinessObjects = refreshRetrievesBusinessObjects;
    final List<Runnable> onOvers = new ArrayList<Runnable>(refreshOnOvers);
    refreshPending = false;
    refreshRetrievesBusinessObjects = false;
    refreshOnOvers.clear();
    retrieveBusinessObjectsAndDisplay(retrieveBusinessObjects, false, onOvers);
  }

  private void retrieveBusinessObjectsAndDisplay(final boolean retrieveBusinessObjects, final boolean fulfill,
      final List<Runnable> onOvers)
  {
    final Runnable retrieval = new Runnable()
    {
      public void run()
      {
        if (retrieveBusinessObjects == true)
        {
          try
          {
            synchronized (retrievalLock)
            {
              onRetrieveBusinessObjects();
            }
          }
          catch (Throwable throwable)
          {
            ActivityController.getInstance().handleException(SmartAppCompatActivity.this, null, throwable);
            return;
          }
        }
        handler.post(new Runnable()
        {
          public void run()
          {
            display(fulfill, onOvers);
          }
        });
      }
    };
    if (retrieveBusinessObjects == true && getClass().isAnnotationPresent(LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy.class) == true)
    {
      executor.execute(retrieval);
    }
    else
    {
      retrieval.run();
    }
  }

  private void display(boolean fulfill, List<Runnable> onOvers)
  {
    if (isFinishing() == true || isDestroyed() == true)
    {
      return;
    }
    try
    {
      if (fulfill == true)
      {
        fulfilled = true;
        onFulfillDisplayObjects();
      }
      onSynchronizeDisplayObjects();
      for (Runnable onOver : onOvers)
      {
        onOver.run();
      }
    }
    catch (Throwable throwable)
    {
      ActivityController.getInstance().handleException(this, null, throwable);
      return;
    }
    if (refreshPending == true && resumed == true)
    {
      runPendingRefresh();
    }
  }

}
