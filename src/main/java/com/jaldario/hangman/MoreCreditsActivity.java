package com.jaldario.hangman;

import android.app.Activity;
import android.content.Intent;

/**
 * The screen where the player gets more credits, or removes the ads. It receives the optional extras {@code "theme"}
 * (a style resource id) and {@code "forRemovingAds"} (a boolean). Only its token kind exists yet: the screen itself
 * comes later.
 */
public final class MoreCreditsActivity
    extends Activity
{

  /**
   * The token broadcast whenever the credits of the player change, carrying the change, so that the screens refresh
   * their credits and show the bonus or the malus.
   */
  public static final class CreditsTokenKind
      extends BaseHangmanApplication.TokenKind
  {

    private static final long serialVersionUID = 1L;

    private static final String CREDITS_BONUS_EXTRA = "creditsBonus";

    /**
     * The change of the credits: positive for a bonus, negative for a malus.
     */
    public final int creditsBonus;

    /**
     * The kind used to listen to the token.
     */
    public CreditsTokenKind()
    {
      this(0);
    }

    public CreditsTokenKind(int creditsBonus)
    {
      super("creditsChangedAction", 0);
      this.creditsBonus = creditsBonus;
    }

    /**
     * Reads the change back from the broadcast that {@link #enrichBroadcast(Intent)} filled.
     */
    public CreditsTokenKind(Intent intent)
    {
      this(intent.getIntExtra(CreditsTokenKind.CREDITS_BONUS_EXTRA, 0));
    }

    @Override
    public void enrichBroadcast(Intent intent)
    {
      intent.putExtra(CreditsTokenKind.CREDITS_BONUS_EXTRA, creditsBonus);
    }

  }

}
