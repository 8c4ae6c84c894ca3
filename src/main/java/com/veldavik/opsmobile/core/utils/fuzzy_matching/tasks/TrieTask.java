package com.veldavik.opsmobile.core.utils.fuzzy_matching.tasks;

/**
 * One queued change to the fuzzy matching structure, run by TrieInsertTaskThread: the action
 * ("trieInsert" or "trieRemove"), the plate word it applies to, and the item stored under it.
 */
public class TrieTask<T> {

    private final String mAction;
    private final String mWord;
    private final T mData;

    public TrieTask(String action, String word, T data) {
        mAction = action;
        mWord = word;
        mData = data;
    }

    public String getAction() {
        return mAction;
    }

    public String getWord() {
        return mWord;
    }

    public T getData() {
        return mData;
    }
}
