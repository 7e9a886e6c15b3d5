// Stand-in for the GameHelper of Google's Play Games sample (com.google.example.games.basegameutils.GameHelper), not
// the real sample class: it signs the player in and out of the Play Games stand-in of this machine
// (com.google.android.gms.games), and tells its listener before each call returns.
package com.google.example.games.basegameutils;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.PlayGamesStandIn;

public final class GameHelper
    implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{

  public interface GameHelperListener
  {

    void onSignInFailed();

    void onSignInSucceeded();

    void onDisconnect();

  }

  private static final GameHelper instance = new GameHelper();

  public static GameHelper getInstance()
  {
    return instance;
  }

  private Context context;

  private GoogleApiClient apiClient;

  private GameHelperListener listener;

  private GameHelper()
  {
  }

  public void init(Context context)
  {
    this.context = context.getApplicationContext();
    apiClient = new GoogleApiClient.Builder(this.context, this, this).addApi(Games.API).addScope(Games.SCOPE_GAMES).build();
  }

  public void setListener(GameHelperListener listener)
  {
    this.listener = listener;
  }

  /**
   * Connects without showing anything: it succeeds only when the player signed in before.
   */
  public void beginAutomaticSignIn()
  {
    apiClient.connect();
  }

  /**
   * The player signs in with the Play Games account of this machine, then the client connects.
   */
  public void beginUserInitiatedSignIn()
  {
    PlayGamesStandIn.setSignedIn(context, true);
    apiClient.connect();
  }

  public void signOut()
  {
    PlayGamesStandIn.setSignedIn(context, false);
    apiClient.disconnect();
    if (listener != null)
    {
      listener.onDisconnect();
    }
  }

  public void reconnectClient()
  {
    apiClient.disconnect();
    apiClient.connect();
  }

  public boolean isSignedIn()
  {
    return apiClient != null && apiClient.isConnected();
  }

  public GoogleApiClient getApiClient()
  {
    return apiClient;
  }

  @Override
  public void onConnected(Bundle connectionHint)
  {
    if (listener != null)
    {
      listener.onSignInSucceeded();
    }
  }

  @Override
  public void onConnectionSuspended(int cause)
  {
  }

  @Override
  public void onConnectionFailed(ConnectionResult result)
  {
    if (listener != null)
    {
      listener.onSignInFailed();
    }
  }

}
