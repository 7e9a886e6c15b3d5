// Stand-in for the droid4me ConnectivityListener of the maker's missing library, written from the app's call sites for
// this project; it is not the real library.
package com.talvovel.droid4me.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Follows the network connectivity from its creation: it reports the state at once, on the creating thread, then each
 * change off the UI thread, and updates the resumed screen.
 */
public abstract class ConnectivityListener
    implements ActivityController.Interceptor
{

  private final Context context;

  private final BroadcastReceiver connectivityReceiver;

  private boolean connected;

  private Activity resumedActivity;

  public ConnectivityListener(Context context)
  {
    this.context = context;
    connected = isAvailable();
    notifyServices(connected);
    connectivityReceiver = new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        onConnectivityChanged();
      }
    };
    context.getApplicationContext().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
  }

  protected abstract void updateActivity(Smarted<?> smarted);

  /**
   * Called on the creating thread for the state at the creation, then off the UI thread.
   */
  protected abstract void notifyServices(boolean available);

  public void onLifeCycleEvent(Activity activity, Object component, InterceptorEvent event)
  {
    if (component != null)
    {
      return;
    }
    if (event == InterceptorEvent.onResume)
    {
      resumedActivity = activity;
      if (activity instanceof Smarted)
      {
        updateActivity((Smarted<?>) activity);
      }
    }
    else if (event == InterceptorEvent.onPause && activity == resumedActivity)
    {
      resumedActivity = null;
    }
  }

  private boolean isAvailable()
  {
    final NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    return networkInfo != null && networkInfo.isConnected();
  }

  private void onConnectivityChanged()
  {
    final boolean available = isAvailable();
    if (connected == available)
    {
      return;
    }
    connected = available;
    SmartCommands.execute(new SmartCommands.GuardedCommand<Context>(context)
    {
      @Override
      protected void runGuarded()
      {
        notifyServices(available);
      }
    });
    if (resumedActivity instanceof Smarted)
    {
      updateActivity((Smarted<?>) resumedActivity);
    }
  }

}
