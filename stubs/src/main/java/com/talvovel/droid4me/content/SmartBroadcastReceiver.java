// Stand-in for the droid4me SmartBroadcastReceiver of the maker's missing library, written from the app's call sites for
// this project; it is not the real library.
package com.talvovel.droid4me.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;

/**
 * A {@link BroadcastReceiver} which logs the intents it receives.
 */
public abstract class SmartBroadcastReceiver
    extends BroadcastReceiver
{

  protected static final Logger log = LoggerFactory.getInstance(SmartBroadcastReceiver.class);

  @Override
  public void onReceive(Context context, Intent intent)
  {
    if (log.isDebugEnabled())
    {
      log.debug("Received the intent with action '" + intent.getAction() + "'");
    }
  }

}
