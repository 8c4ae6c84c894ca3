package com.veldavik.opsmobile.core.utils.fuzzy_matching;

import java.util.List;
import java.util.Map;

/**
 * FuzzyMatching - Interface that contains methods for matching and inserting words
 * into a FuzzyMatching structure
 */

public interface FuzzyMatching<T> {

    /**
     * Inserts all key value pairs in a map into the fuzzy matching structure
     * @param data map containing all key value pairs to be inserted
     */

    void bulkInsert(Map<String, T> data);

    /**
     * Inserts an object into the fuzzy matching structure
     * @param key key associated to the object
     * @param object object to be inserted
     * @return boolean indicating whether the operation was successful or not
     */

    boolean insert(String key, T object);

    /**
     * Removes an object associated with a specific key from the fuzzy matching structure
     * @param key key to be removed
     * @return boolean indicating whether the operation was successful or not
     */

    boolean remove(String key);

    /**
     * Clears the structure of all elements
     */

    void clear();

    /**
     * Performs a fuzzy matching algorithm on the search string and returns
     * a list of objects associated with the fuzzily matched keys
     * @param search the search key to be fuzzily matched
     * @return the list of objects associated with the fuzzily matched keys
     */

    List<T> match(String search);

    /**
     * Returns the number of elements in the fuzzy matching structure
     */

    int getSize();
}
