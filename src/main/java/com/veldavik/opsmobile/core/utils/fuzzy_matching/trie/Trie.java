/*
 * Stores values in a character trie and finds every value whose key starts with a search string,
 * letting characters listed in the fuzzy mapping match their paired character at each position.
 * Each node on a key's path stores the value under the full key, so a lookup needs no walk below
 * the prefix. mSize counts distinct keys and is kept in step by insert and remove. There is no
 * internal locking; FuzzyMatchingUtil serializes its calls.
 */
package com.veldavik.opsmobile.core.utils.fuzzy_matching.trie;

import com.veldavik.opsmobile.core.utils.fuzzy_matching.FuzzyCharacterMapping;
import com.veldavik.opsmobile.core.utils.fuzzy_matching.FuzzyMatching;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Trie<T> implements FuzzyMatching<T> {

    private static final String TAG = Trie.class.getSimpleName();
    private static Trie mTrie;
    private TrieNode<T> mRootNode;
    private FuzzyCharacterMapping mFuzzyMapping;
    private int mSize;

    private Trie() {
        mSize = 0;
        mRootNode = new TrieNode<>();
    }

    /**
     * Lazily creates the one shared trie on first call.
     */
    public static Trie getInstance() {
        if (mTrie == null)
            mTrie = new Trie();
        return mTrie;
    }

    @Override
    public void bulkInsert(Map<String, T> data) {
        throw new RuntimeException("Method not implemented!");
    }

    @Override
    public boolean insert(String key, T data) {
        // Size grows only for a key not already present; re-inserting a key replaces its value
        // with no change in size.
        boolean isInserted = insert(mRootNode, key, data, 0);
        if (isInserted)
            mSize += 1;
        return isInserted;
    }

    @Override
    public boolean remove(String key) {
        boolean isRemoved = remove(mRootNode, key, 0);
        if (isRemoved)
            mSize -= 1;
        return isRemoved;
    }

    @Override
    public void clear() {
        mRootNode = new TrieNode<>();
        mSize = 0;
    }

    @Override
    public List<T> match(String search) {
        List<T> results = new ArrayList<>();
        match(mRootNode, search, 0, results);
        return results;
    }

    @Override
    public int getSize() {
        return mSize;
    }

    /**
     * With no mapping set, match follows exact characters only.
     */
    public void setFuzzyMapping(FuzzyCharacterMapping fuzzyMapping) {
        this.mFuzzyMapping = fuzzyMapping;
    }

    private boolean insert(TrieNode<T> rootNode, String word, T data, int index) {

        boolean isInserted = true;
        Map<Character, TrieNode<T>> children = rootNode.getChildMap();
        if (children == null) {
            return false;
        }

        // A '$' child marks the end of the word; it is replaced by a fresh node on each insert of
        // that word.
        if (index == word.length()) {
            TrieNode<T> endNode = new TrieNode<>();
            endNode.putData(word, data);
            children.put('$', endNode);
        } else {
            TrieNode<T> currentNode;
            char c = word.charAt(index);
            if (children.containsKey(c)) {
                currentNode = children.get(c);
            } else {
                currentNode = new TrieNode<>();
            }
            Map<String, T> existing = currentNode.getData();
            // A key counts as new only if this node on its path did not hold it yet; the result is
            // the AND of this check down the whole path.
            boolean isNew = existing == null || !existing.containsKey(word);
            currentNode.putData(word, data);
            children.put(c, currentNode);
            isInserted = insert(currentNode, word, data, index + 1) && isNew;
        }
        return isInserted;
    }

    private boolean remove(TrieNode<T> rootNode, String word, int index) {

        boolean isRemoved = false;
        Map<Character, TrieNode<T>> children = rootNode.getChildMap();
        if (children == null)
            return false;

        // Succeeds only when the node for the word's last character holds it; an unknown word or a
        // missing path gives false.
        if (index == word.length()) {
            Map<String, T> data = rootNode.getData();
            if (data != null && data.containsKey(word)) {
                data.remove(word);
                isRemoved = true;
            }
        } else {
            char c = word.charAt(index);
            if (children.containsKey(c)) {
                TrieNode<T> currentNode = children.get(c);
                isRemoved = remove(currentNode, word, index + 1);
                // On the way back up, the word is dropped from each node on its path; nodes and
                // the '$' child stay in place.
                if (isRemoved) {
                    Map<String, T> data = currentNode.getData();
                    if (data != null && data.containsKey(word)) {
                        data.remove(word);
                    }
                }
            }
        }
        return isRemoved;
    }

    private void match(TrieNode<T> rootNode, String search, int level, List<T> results) {
        Map<Character, TrieNode<T>> children = rootNode.getChildMap();
        if (children == null) {
            return;
        }

        // Reaching the end of the search collects this node's values; the root never holds any, so
        // an empty search returns nothing.
        if (level == search.length()) {
            Map<String, T> data = rootNode.getData();
            results.addAll(data.values());
        } else {
            char c = search.charAt(level);
            if (children.containsKey(c)) {
                TrieNode<T> node = children.get(c);
                match(node, search, level + 1, results);
            }
            // The paired character is tried as well, e.g. with A paired to B, searching "A"
            // returns the values of both "AX" and "BY".
            if (mFuzzyMapping != null && mFuzzyMapping.isFuzzy(c)) {
                c = mFuzzyMapping.getFuzzyChar(c);
                if (children.containsKey(c)) {
                    TrieNode<T> node = children.get(c);
                    match(node, search, level + 1, results);
                }
            }
        }
    }

}
