/*
 * Holds a visual theme and turns its prefix, id, piece prefix and sound prefix into Android
 * resource names for backgrounds, buttons, letters, pieces, icons and the dialog style. The
 * getters only build strings and look nothing up.
 */
package com.jaldario.hangman.bo;

import android.graphics.Typeface;

import java.util.Locale;

public final class HangmanTheme {

    /**
     * Used for the store thumbnail name and returned as the words suffix, whereas the other names
     * use prefix.
     */
    private final String id;
    private final String prefix;
    private final String piecePrefix;
    private final String themeFlavor;
    public final int sceneBackgroundResource;
    public final Typeface letterTypeface;
    private final String soundPrefix;

    public HangmanTheme(String aId, String aPrefix, String aThemeFlavor, int aSceneBackground, Typeface aLetterTypeface, String aPiecePrefix, String aSoundPrefix) {
        id = aId;
        prefix = aPrefix;
        themeFlavor = aThemeFlavor;
        sceneBackgroundResource = aSceneBackground;
        letterTypeface = aLetterTypeface;
        // Without a piece prefix, piece images fall back to the main prefix.
        piecePrefix = aPiecePrefix == null ? aPrefix : aPiecePrefix;
        // Without a sound prefix, it becomes prefix plus _flavor when a flavor is set: prefix x
        // with flavor y gives x_y, and with no flavor just x.
        soundPrefix = aSoundPrefix == null ? aPrefix + ((aThemeFlavor == null) ? "" : "_" + aThemeFlavor) : aSoundPrefix;
    }

    public final String getPrefix() {
        return prefix;
    }

    public final String getHeaderBackgroundImageResourceId() {
        return prefix + "_game_header_background";
    }

    public final String getMoreCreditsImageResourceId() {
        return prefix + "_bt_more_credits";
    }

    public final String getLetterColorResourceId() {
        return prefix + "_letter";
    }

    public final String getLetterBackgroundImageResourceId() {
        return prefix + "_letter_background";
    }

    /**
     * Gives prefix_letter_keyboard or prefix_letter_unveiled.
     */
    public final String getLetterDimenResourceId(boolean aIsKeyboard) {
        return prefix + "_letter" + (aIsKeyboard ? "_keyboard" : "_unveiled");
    }

    public final String getLetterHorizontalMarginResourceId(boolean aIsKeyboard) {
        return prefix + "_letter_" + (aIsKeyboard ? "keyboard" : "unveiled") + "_horizontal_margin";
    }

    public final String getLetterHorizontalPaddingResourceId(boolean aIsKeyboard) {
        return prefix + "_letter_horizontal_padding";
    }

    public final String getButtonTextColorResourceId() {
        return prefix + "_button";
    }

    public final String getScoreColorResourceId() {
        return prefix + "_score";
    }

    public final String getPaneTextColorResourceId() {
        return prefix + "_pane_text";
    }

    public final String getStoreThumbnailIllustrationResourceId() {
        return "store_" + id + "_thumbnail";
    }

    /**
     * Piece index 3 with piece prefix p gives p_piece3.
     */
    public final String getPieceImageResourceId(int aPieceIndex) {
        return piecePrefix + "_piece" + aPieceIndex;
    }

    public final String getButtonImageResourceId(boolean isLongButton) {
        return prefix + "_bt" + (isLongButton ? "_long" : "");
    }

    public final String getSoundOnImageResourceId() {
        return prefix + "_ic_sound_on";
    }

    public final String getSoundOffImageResourceId() {
        return prefix + "_ic_sound_off";
    }

    public final String getLettersBlockBackgroundImageResourceId() {
        return prefix + "_game_letters_background";
    }

    public String getJokerImageResourceId(boolean aBigIcon) {
        return prefix + "_ic_joker" + (aBigIcon ? "_big" : "");
    }

    /**
     * Capitalizes the prefix with the default locale, so pirate gives Theme.Dialog.Hangman.Pirate.
     * An empty prefix makes substring throw.
     */
    public String getDialogThemeResourceId() {
        return "Theme.Dialog.Hangman." + prefix.substring(0, 1).toUpperCase(Locale.getDefault())
                + prefix.substring(1).toLowerCase(Locale.getDefault());
    }

    /**
     * Letters are shown lowercase only for the pirate prefix, and uppercase for every other theme,
     * both using the default locale.
     */
    public String getLetter(String aLetter) {
        return prefix.equals("pirate") ? aLetter.toLowerCase(Locale.getDefault())
                : aLetter.toUpperCase(Locale.getDefault());
    }

    public String getWordsSuffix() {
        return id;
    }

    public String getSoundPrefix() {
        return soundPrefix;
    }
}
