// Stand-in for the droid4me TokenKeeper of the maker's missing library, written from the app's call sites for this
// project; it is not the real library.
package com.talvovel.droid4me.content;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;

/**
 * Remembers tokens and tells about them through local broadcasts. A token is kept under its key with the notifier id, and
 * broadcast with the action of its key without it, so that a filter built from one token matches all tokens of its kind.
 *
 * @param <TokenClass> the type of the tokens
 */
public abstract class TokenKeeper<TokenClass>
{

  private final Context context;

  protected final String prefix;

  public TokenKeeper(Context context, String prefix)
  {
    this.context = context;
    this.prefix = prefix;
  }

  protected abstract String computeTokenKey(TokenClass token, boolean notifierId);

  protected abstract void enrichBroadcast(TokenClass token, Intent broadcast);

  protected abstract boolean hasPersistedToken(String mapKey);

  protected abstract void persistToken(String mapKey, boolean persist);

  @SafeVarargs
  public final void appendTo(IntentFilter intentFilter, TokenClass... tokens)
  {
    for (TokenClass token : tokens)
    {
      intentFilter.addAction(computeTokenKey(token, false));
    }
  }

  @SafeVarargs
  public final boolean belongsTo(Intent intent, TokenClass... tokens)
  {
    for (TokenClass token : tokens)
    {
      if (computeTokenKey(token, false).equals(intent.getAction()) == true)
      {
        return true;
      }
    }
    return false;
  }

  public void rememberTokenAndBroadcast(TokenClass token)
  {
    synchronized (this)
    {
      persistToken(computeTokenKey(token, true), true);
    }
    final Intent broadcast = new Intent(computeTokenKey(token, false));
    enrichBroadcast(token, broadcast);
    LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
  }

  public synchronized boolean hasToken(TokenClass token)
  {
    return hasPersistedToken(computeTokenKey(token, true));
  }

  public synchronized void discardToken(TokenClass token)
  {
    persistToken(computeTokenKey(token, true), false);
  }

}
