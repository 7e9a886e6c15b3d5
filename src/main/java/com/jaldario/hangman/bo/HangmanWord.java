/*
 * Holds a hangman word with its optional definition, reads and writes it as java.util.Properties
 * text under the keys word and definition, and picks a letter to reveal as a hint. A decode of
 * encode output gives back the same fields, except that decode lowercases the word.
 */
package com.jaldario.hangman.bo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

public final class HangmanWord implements Serializable {

    private static final long serialVersionUID = 1L;

    public final String word;
    public final String definition;

    /**
     * Properties.load reads the bytes as ISO-8859-1 with escapes. A missing word key raises
     * IOException, while a missing definition is left null.
     */
    public static HangmanWord decode(byte[] aRawData) throws IOException {
        Properties lProperties = new Properties();
        lProperties.load(new ByteArrayInputStream(aRawData));
        String lWord = lProperties.getProperty("word");
        if (lWord == null) {
            throw new IOException("Invalid word");
        }
        return new HangmanWord(lWord.toLowerCase(Locale.getDefault()), lProperties.getProperty("definition"));
    }

    /**
     * Copies word and definition as they are, without the lowercasing that decode applies.
     */
    public static HangmanWord createNewHangmanWord(com.jaldario.hangman.christmas.bo.HangmanWord oldHangmanWord) {
        return new HangmanWord(oldHangmanWord.word, oldHangmanWord.definition);
    }

    public HangmanWord(String aWord, String aDefinition) {
        word = aWord;
        definition = aDefinition;
    }

    public int getLength() {
        return word.length();
    }

    public boolean hasDefinition() {
        return definition != null && definition.length() > 0;
    }

    /**
     * Counts how often each remaining letter occurs, groups the letters by count, and picks at
     * random among those with the lowest count from 1 up to length - 1. For banana with remaining
     * [b, n], the counts are b=1 and n=2, so b is returned. A letter filling the whole word, as a
     * in aaa, is never picked, and null comes back, as it also does when no remaining letter is in
     * the word.
     */
    public String unveilLetter(List<String> remaininLetters) {
        Map<String, Integer> lCharacterScore = new HashMap<>();
        for (int i = 0; i < getLength(); i++) {
            String lLetter = word.substring(i, i + 1).toLowerCase(Locale.getDefault());
            if (remaininLetters.contains(lLetter)) {
                Integer score = lCharacterScore.get(lLetter);
                if (score == null) {
                    score = 0;
                }
                lCharacterScore.put(lLetter, 1 + score);
            }
        }
        Map<Integer, List<String>> lScoreCharacter = new HashMap<>();
        for (Map.Entry<String, Integer> lEntry : lCharacterScore.entrySet()) {
            List<String> lLetters = lScoreCharacter.get(lEntry.getValue());
            if (lLetters == null) {
                lLetters = new ArrayList<>();
                lScoreCharacter.put(lEntry.getValue(), lLetters);
            }
            lLetters.add(lEntry.getKey());
        }
        for (int i = 1; i < getLength(); i++) {
            List<String> lLetters = lScoreCharacter.get(i);
            if (lLetters != null) {
                return lLetters.get(new Random().nextInt(lLetters.size()));
            }
        }
        return null;
    }

    public byte[] encode() {
        Properties lProperties = new Properties();
        lProperties.setProperty("word", word);
        // Properties rejects null values, so a word without definition is written without the key,
        // which decode reads back as null.
        if (definition != null) {
            lProperties.setProperty("definition", definition);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // save writes a comment line and a timestamp comment before the entries, and load skips
        // comment lines.
        lProperties.save(out, "");
        return out.toByteArray();
    }
}
