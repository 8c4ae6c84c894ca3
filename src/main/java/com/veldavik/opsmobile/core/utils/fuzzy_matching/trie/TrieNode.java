/*
 * One trie node: children keyed by character and a map from full keys to values, both created
 * empty and returned directly so Trie edits them in place.
 */
package com.veldavik.opsmobile.core.utils.fuzzy_matching.trie;

import java.util.HashMap;
import java.util.Map;

public class TrieNode<T> {

    private Map<Character, TrieNode<T>> mChildMap;
    private Map<String, T> mDataSet;

    public TrieNode() {
        mDataSet = new HashMap<>();
        mChildMap = new HashMap<>();
    }

    public Map<Character, TrieNode<T>> getChildMap() {
        return mChildMap;
    }

    public Map<String, T> getData() {
        return mDataSet;
    }

    public void putData(String key, T data) {
        mDataSet.put(key, data);
    }

}
