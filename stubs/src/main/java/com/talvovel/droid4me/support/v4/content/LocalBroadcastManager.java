// Stand-in for the droid4me LocalBroadcastManager of the maker's missing library, written from the app's call sites for
// this project; it is not the real library.
package com.talvovel.droid4me.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;

/**
 * The broadcasts inside the process, delivered on the UI thread, through the AndroidX local broadcast manager.
 */
public final class LocalBroadcastManager
{

  public static LocalBroadcastManager getInstance(Context context)
  {
    return new LocalBroadcastManager(androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context));
  }

  private final androidx.localbroadcastmanager.content.LocalBroadcastManager localBroadcastManager;

  private LocalBroadcastManager(androidx.localbroadcastmanager.content.LocalBroadcastManager localBroadcastManager)
  {
    this.localBroadcastManager = localBroadcastManager;
  }

  public boolean sendBroadcast(Intent intent)
  {
    return localBroadcastManager.sendBroadcast(intent);
  }

  public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter)
  {
    localBroadcastManager.registerReceiver(receiver, filter);
  }

  public void unregisterReceiver(BroadcastReceiver receiver)
  {
    localBroadcastManager.unregisterReceiver(receiver);
  }

}
