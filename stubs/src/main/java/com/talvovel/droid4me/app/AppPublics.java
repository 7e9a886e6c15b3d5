// Stand-in for the droid4me AppPublics of the maker's missing library, written from the app's call sites for this project;
// it is not the real library.
package com.talvovel.droid4me.app;

import android.content.Intent;
import android.content.IntentFilter;

/**
 * The types through which screens listen to the local broadcasts.
 */
public final class AppPublics
{

  /**
   * Receives, on the UI thread, the local broadcasts which match its filter.
   */
  public interface BroadcastListener
  {

    IntentFilter getIntentFilter();

    void onReceive(Intent intent);

  }

  /**
   * A screen which listens to local broadcasts from its creation to its destruction.
   */
  public interface BroadcastListenerProvider
  {

    BroadcastListener getBroadcastListener();

  }

  public static final class MultiSelectionHandler
  {

    /**
     * The action of the local broadcast sent when an item is selected.
     */
    public static final String SELECTION_ACTION = "com.talvovel.droid4me.action.SELECTION";

    private MultiSelectionHandler()
    {
    }

  }

  private AppPublics()
  {
  }

}
