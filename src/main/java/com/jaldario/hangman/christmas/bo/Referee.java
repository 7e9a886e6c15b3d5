/*
 * Holds one hangman game's state as public serializable fields with no behaviour, so callers read
 * and write them directly.
 */
package com.jaldario.hangman.christmas.bo;

import java.io.Serializable;
import java.util.Set;

@Deprecated
public final class Referee
    implements Serializable
{

  private static final long serialVersionUID = 1L;

  /**
   * Serializing an instance fails unless any word assigned here is serializable.
   */
  public HangmanWord word;

  /**
   * Serializing also requires the concrete set assigned here to be serializable.
   */
  public Set<String> unTypedLetters;

  public int typedLettersCount;

  public Set<String> remainingLetters;

  public int remainingLettersCount;

  public int failuresCount;

  public int playedWordsCount;

  public boolean hintFreelyAvailable;

  public boolean hintDisplayed;

  public boolean usingJoker;

  public boolean hasResurrected;

  public boolean jokerUsed;

  public long score;

  public long previousScore;

  public boolean alreadyStopped;

}
