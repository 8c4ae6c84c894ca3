/*
 * Guards the shared Trie singleton with one fair lock, so inserts, removals, clears and matches
 * made through this class never overlap. The constructor turns a JSON list of character pairs into
 * a two-way map and installs it as the trie's fuzzy mapping. Mutating calls wait up to seven
 * seconds for the lock and otherwise do nothing, returning false where a result is expected; match
 * waits as long as needed. Exceptions are logged, not thrown.
 */
package com.veldavik.opsmobile.core.utils.fuzzy_matching;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.core.utils.fuzzy_matching.trie.Trie;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public final class FuzzyMatchingUtil<T> implements FuzzyMatching<T> {

    private static final String TAG = FuzzyMatchingUtil.class.getSimpleName();
    private static FuzzyMatchingUtil sInstance;
    private final Trie<T> mTrie;
    private final ReentrantLock mLock;
    private Map<Character, Character> mFuzzyMappings;

    /**
     * Throws if an instance already exists, so the shared trie gets its fuzzy mapping installed
     * once.
     */
    private FuzzyMatchingUtil(String jsonMappings) {

        if (sInstance != null)
            throw new RuntimeException("Fuzzy Matching Util Already Initialized!");
        Gson gson = new Gson();
        mFuzzyMappings = new HashMap<>();
        if (!TextUtils.isEmpty(jsonMappings)) {
            PLog.i(TAG, "Fuzzy Character Mappings = " + jsonMappings);
            // Each pair is stored in both directions so either character can stand in for the
            // other; a later pair reusing a character overwrites it, e.g. pairs (A,B) then (A,C)
            // leave A to C, B to A and C to A.
            List<CharacterMapping> mappings = gson.fromJson(jsonMappings, new TypeToken<ArrayList<CharacterMapping>>() {
            }.getType());
            for (int i = 0; i < mappings.size(); i++) {
                CharacterMapping mapping = mappings.get(i);
                mFuzzyMappings.put(mapping.getC1(), mapping.getC2());
                mFuzzyMappings.put(mapping.getC2(), mapping.getC1());
            }
        }

        mTrie = Trie.getInstance();
        mTrie.setFuzzyMapping(new FuzzyCharacterMapping() {
            @Override
            public boolean isFuzzy(char c) {
                return mFuzzyMappings.containsKey(c);
            }

            @Override
            public char getFuzzyChar(char c) {
                // Only valid after isFuzzy returns true: for an unmapped character get returns
                // null and unboxing it throws a NullPointerException.
                return mFuzzyMappings.get(c);
            }
        });
        // Fair, so threads waiting for the trie take the lock in the order they asked for it.
        mLock = new ReentrantLock(true);
    }

    /**
     * The mappings argument is used only by the call that creates the instance; later calls return
     * the existing one and ignore it.
     */
    public static FuzzyMatchingUtil getInstance(String jsonMappings) {

        if (sInstance == null) {
            synchronized (FuzzyMatchingUtil.class) {
                if (sInstance == null) {
                    sInstance = new FuzzyMatchingUtil(jsonMappings);
                }
            }
        }

        return sInstance;
    }

    @Override
    public void bulkInsert(Map<String, T> data) {
        try {
            // If the lock isn't free within seven seconds nothing is inserted; an interrupt while
            // waiting is caught and logged.
            if (mLock.tryLock(7, TimeUnit.SECONDS)) {
                try {
                    Set<Map.Entry<String, T>> entries = data.entrySet();
                    PLog.i(TAG, "Bulk Inserting " + data.size() + " plates into the Trie");
                    for (Map.Entry<String, T> entry : entries) {
                        mTrie.insert(entry.getKey(), entry.getValue());
                    }
                    PLog.i(TAG, "Bulk Insert Complete. Trie Size = " + mTrie.getSize());
                } finally {
                    mLock.unlock();
                }
            }
        } catch (Exception e) {
            PLog.e(TAG, e);
        }
    }

    @Override
    public boolean insert(String word, T data) {
        boolean result = false;
        try {
            if (mLock.tryLock(7, TimeUnit.SECONDS)) {
                try {
                    // Empty keys and null values are skipped and reported as false.
                    if (!TextUtils.isEmpty(word) && data != null) {
                        PLog.i(TAG, data.getClass().getSimpleName().toUpperCase() + ": Inserting " + word + " into the Trie");
                        result = mTrie.insert(word, data);
                    }
                } finally {
                    mLock.unlock();
                }
            }
        } catch (Exception e) {
            PLog.e(TAG, e);
        }

        // Logged after the lock is released; data is non-null here because a true result requires
        // it.
        if (result)
            PLog.i(TAG, data.getClass().getSimpleName().toUpperCase() + ": Inserted " + word + " into the Trie");

        return result;
    }

    @Override
    public boolean remove(String key) {
        boolean result = false;
        try {
            if (mLock.tryLock(7, TimeUnit.SECONDS)) {
                try {
                    if (!TextUtils.isEmpty(key)) {
                        PLog.i(TAG, "Removing " + key + " from the Trie");
                        // True only if the key was present in the trie.
                        result = mTrie.remove(key);
                    }
                } finally {
                    mLock.unlock();
                }
            }
        } catch (Exception e) {
            PLog.e(TAG, e);
        }

        if (result)
            PLog.i(TAG, "Removed " + key + " from the Trie");

        return result;
    }

    @Override
    public void clear() {

        try {
            if (mLock.tryLock(7, TimeUnit.SECONDS)) {
                try {
                    PLog.i(TAG, "Clearing the Trie");
                    mTrie.clear();
                } finally {
                    mLock.unlock();
                }
            }
        } catch (Exception e) {
            PLog.e(TAG, e);
        }

    }

    @Override
    public List<T> match(String search) {

        List<T> result = new ArrayList<>();
        try {
            // Unlike the mutating methods this waits with no timeout; if the trie throws, the
            // empty list created above is returned.
            mLock.lock();
            PLog.i(TAG, "Fetching Results for " + search + " from the Trie");
            result = mTrie.match(search);
            PLog.i(TAG, "Results size =  " + result.size());
        } catch (Exception e) {
            PLog.e(TAG, e);
        } finally {
            mLock.unlock();
        }

        return result;
    }

    @Override
    public int getSize() {
        // Read without taking the lock.
        return mTrie.getSize();
    }

    /**
     * True only while some other thread holds the lock; the caller's own hold does not count.
     */
    public boolean isLocked() {
        return mLock.isLocked() && !mLock.isHeldByCurrentThread();
    }

}
