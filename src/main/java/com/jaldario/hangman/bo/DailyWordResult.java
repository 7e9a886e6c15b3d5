/*
 * Immutable Jackson-bound summary of one user's play on a daily word: who played, a time value,
 * whether the word was found, the reward earned and the daily word itself. The nested reward
 * carries a kind, an order, a count and a collected flag, and unknown JSON properties are ignored
 * at both levels.
 */
package com.jaldario.hangman.bo;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Summary of the user's result for the word of the day.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class DailyWordResult implements Serializable {

    public final String userId;
    public final String userName;
    public final long time;
    public final DailyWordReward reward;
    public final boolean wordFound;

    /**
     * Filled from the JSON property wordOfTheDay, not dailyWord.
     */
    public final DailyWord dailyWord;

    /**
     * When Jackson binds through this creator, absent primitive properties such as time and
     * wordFound default to 0 and false.
     */
    @JsonCreator
    public DailyWordResult(@JsonProperty("userId") String aUserId,
                           @JsonProperty("userName") String aUserName,
                           @JsonProperty("time") long aTime,
                           @JsonProperty("reward") DailyWordReward aReward,
                           @JsonProperty("wordFound") boolean aWordFound,
                           @JsonProperty("wordOfTheDay") DailyWord aWordOfTheDay) {
        userId = aUserId;
        userName = aUserName;
        time = aTime;
        reward = aReward;
        wordFound = aWordFound;
        dailyWord = aWordOfTheDay;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public final static class DailyWordReward implements Serializable {
        public final DailyWordRewardType type;
        public final int order;
        public final int count;
        public final boolean collected;

        @JsonCreator
        public DailyWordReward(@JsonProperty("type") DailyWordRewardType aType,
                               @JsonProperty("order") int aOrder,
                               @JsonProperty("count") int aCount,
                               @JsonProperty("collected") boolean aCollected) {
            type = aType;
            order = aOrder;
            count = aCount;
            collected = aCollected;
        }

        /**
         * Jackson maps the type property by constant name, so the JSON text must match one of
         * these five names.
         */
        public enum DailyWordRewardType {
            CREDITS, SHOW_HINT, LUCKY, SAVE_LETTER, ADD_LETTER
        }
    }
}
