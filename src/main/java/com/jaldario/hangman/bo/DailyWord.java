/*
 * Immutable record of one day's word as read by Jackson: its key and date, the word with its
 * language and definition, a leaderboard flag and the user's result, which in turn points back to
 * a DailyWord. Unknown JSON properties are dropped.
 */
package com.jaldario.hangman.bo;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Word of the day.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class DailyWord implements Serializable {

    public final String compositeKey;
    public final String date;

    public final String word;
    public final String lang;
    public final String definition;
    public final boolean leaderboardDone;

    public final DailyWordResult userResult;

    /**
     * Jackson builds instances through this constructor. compositeKey comes from the JSON property
     * spelled compositKey, and an absent leaderboardDone stays false by default.
     */
    @JsonCreator
    public DailyWord(@JsonProperty("compositKey") String aCompositeKey,
                     @JsonProperty("date") String aDate,
                     @JsonProperty("word") String aWord,
                     @JsonProperty("lang") String aLang,
                     @JsonProperty("definition") String aDefinition,
                     @JsonProperty("leaderboardDone") boolean aLeaderboardDone,
                     @JsonProperty("userResult") DailyWordResult aUserResult) {
        compositeKey = aCompositeKey;
        date = aDate;
        word = aWord;
        lang = aLang;
        definition = aDefinition;
        leaderboardDone = aLeaderboardDone;
        userResult = aUserResult;
    }
}
