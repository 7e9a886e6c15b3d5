package com.jaldario.hangman.christmas.bo;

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

/**
 * Word.
 */
@Deprecated
public final class HangmanWord implements Serializable {

    /**
     * UID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Reads Java properties text. The word key is required; an absent definition stays null. The
     * word is lowercased with the default locale, so the result can differ between device locales.
     */
    public static HangmanWord decode(byte[] data) throws IOException {

        Properties properties = new Properties();
        properties.load(new ByteArrayInputStream(data));

        String word = properties.getProperty("word");

        if (word == null) {
            throw new IOException("Invalid word");
        }

        return new HangmanWord(word.toLowerCase(Locale.getDefault()), properties.getProperty("definition"));
    }

    /**
     * The word itself.
     */
    public final String word;
    public final String definition;

    /**
     * Constructor.
     *
     * @param word The word to use.
     */
    public HangmanWord(String word, String definition) {
        this.word = word;
        this.definition = definition;
    }

    /**
     * Return the length.
     */
    public int getLength() {
        return this.word.length();
    }

    /**
     * Return true if the word has a definition.
     */
    public boolean hasDefinition() {
        return this.definition != null && this.definition.length() > 0;
    }

    /**
     * Attempts to unveil one of the letters present in the provided list, choosing among those with the fewest
     * occurrences in this word, while not revealing the complete word.
     *
     * @param fixedLetters A collection of letters that should be present in the word. This should be empty if no
     *                     letters were tried, but never null.
     *
     * @return A letter to unveil. Will be a letter in the word. May return null if no letter should be revealed.
     */
    public String unveilLetter(List<String> fixedLetters) {

        // Counts only letters listed in fixedLetters. Each entry must be a single lowercase
        // character to match.
        Map<String, Integer> letters = new HashMap<String, Integer>();
        for (int i = 0; i < getLength(); i++) {

            String letter = this.word.substring(i, i + 1).toLowerCase(Locale.getDefault());

            if (!fixedLetters.contains(letter)) {
                continue;
            }

            Integer count = letters.get(letter);
            if (count == null) {
                count = 0;
            }
            count++;
            letters.put(letter, count);
        }

        Map<Integer, List<String>> lettersByCount = new HashMap<Integer, List<String>>();
        for (Map.Entry<String, Integer> entry : letters.entrySet()) {

            List<String> letterList = lettersByCount.get(entry.getValue());
            if (letterList == null) {
                letterList = new ArrayList<String>();
                lettersByCount.put(entry.getValue(), letterList);
            }

            letterList.add(entry.getKey());
        }

        // Counts are searched from 1 upward, so the rarest letter wins. A count equal to the
        // length is never picked, so one letter can't reveal the whole word. Example: "noel" with
        // all four letters fixed returns any of them, while "aaa" or any one-letter word returns
        // null.
        for (int i = 1; i < this.getLength(); i++) {

            List<String> rarestLetters = lettersByCount.get(i);
            if (rarestLetters == null) {
                continue;
            }

            return rarestLetters.get(new Random().nextInt(rarestLetters.size()));
        }

        return null;
    }

    public byte[] encode() {

        Properties properties = new Properties();
        properties.setProperty("word", word);
        if (definition != null) {
            properties.setProperty("definition", definition);
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Properties also writes a date comment line, so two encodings of the same word can differ
        // byte for byte. decode skips comment lines.
        properties.save(stream, "");
        return stream.toByteArray();
    }

}
