package com.veldavik.opsmobile.core.utils.fuzzy_matching;

/**
 * FuzzyCharacterMapping = Interface that contains methods to handle fuzzy matching
 * of characters in a trie
 */

public interface FuzzyCharacterMapping {

    /**
     * Determines whether or not a character is a fuzzy character
     * @param c character to check
     * @return boolean indicating whether or not it is a fuzzy character
     */

    boolean isFuzzy(char c);

    /**
     * Returns the fuzzy character associated to a given character
     * @param c character to find a fuzzy character associated to it
     * @return fuzzy character associated to the input character
     */

    char getFuzzyChar(char c);

}
