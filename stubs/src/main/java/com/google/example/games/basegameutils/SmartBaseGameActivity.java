// Stand-in for SmartBaseGameActivity, a droid4me variant of the BaseGameActivity of Google's Play Games sample
// (com.google.example.games.basegameutils), not the real class: a droid4me activity that signs in to the Play Games
// stand-in of this machine through the shared GameHelper, whose listener the subclass sets.
package com.google.example.games.basegameutils;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.talvovel.droid4me.support.v7.app.SmartAppCompatActivity;

public abstract class SmartBaseGameActivity<AggregateClass>
    extends SmartAppCompatActivity<AggregateClass>
    implements GameHelper.GameHelperListener
{

  /**
   * The Play services stand-ins (com.google.android.gms) are part of the application, so they are always there.
   */
  public static boolean isGooglePlayServicesAvailable(Context context)
  {
    return true;
  }

  protected GoogleApiClient getApiClient()
  {
    return GameHelper.getInstance().getApiClient();
  }

  protected boolean isSignedIn()
  {
    return GameHelper.getInstance().isSignedIn();
  }

  protected void beginUserInitiatedSignIn()
  {
    GameHelper.getInstance().beginUserInitiatedSignIn();
  }

  protected void signOut()
  {
    GameHelper.getInstance().signOut();
  }

  protected void reconnectClient()
  {
    GameHelper.getInstance().reconnectClient();
  }

}
