package com.jaldario.hangman;

/**
 * The build-time switches of the application.
 */
public final class Constants
{

  /**
   * When true, the legacy cache lives in a named folder on the external storage, which the splash screen then
   * requires; when false, it lives in the internal cache directory.
   */
  public static final boolean RUNNING_ON_SDCARD = false;

  /**
   * A development switch: when true, the unlimited hints of the player are withdrawn each time a game starts.
   */
  public static final boolean UNLIMITED_HINTS_DEVELOPMENT_MODE = false;

  /**
   * A development switch: when true, an unreadable billing payload still grants 10 credits and removes the ads.
   */
  public static final boolean CREDITS_DEVELOPMENT_MODE = false;

  private Constants()
  {
  }

}
