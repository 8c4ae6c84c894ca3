/*
 * Runs queued insert and remove tasks against the shared FuzzyMatchingUtil one at a time, in
 * arrival order. The worker's run method holds this object's monitor and gives it up only inside
 * wait, which it enters when the queue is empty or another thread holds the trie lock. The loop
 * ends when kill is called or the thread is interrupted.
 */
package com.veldavik.opsmobile.core.utils.fuzzy_matching.tasks;

import com.veldavik.opsmobile.core.utils.PLog;
import com.veldavik.opsmobile.core.utils.fuzzy_matching.FuzzyMatchingUtil;

import java.util.concurrent.LinkedBlockingQueue;

public class TrieInsertTaskThread<T> extends Thread {

    private static final String TAG = TrieInsertTaskThread.class.getSimpleName();
    private LinkedBlockingQueue<TrieTask<T>> mQueue = null;
    private boolean inProgress = false;
    private boolean kill = false;
    private FuzzyMatchingUtil<T> mFuzzyMatchingUtil;

    public TrieInsertTaskThread(String jsonMappings) {
        setName(TAG);
        mQueue = new LinkedBlockingQueue<>();
        mFuzzyMatchingUtil = FuzzyMatchingUtil.getInstance(jsonMappings);
    }

    /**
     * Synchronized on the thread object, so it proceeds only while the worker sits in wait; notify
     * then wakes the worker to take the task.
     */
    public synchronized void enqueue(TrieTask<T> task) {
        mQueue.add(task);
        if (inProgress) {
            try {
                wait();
            } catch (InterruptedException e) {
                PLog.i(TAG, "Exception: " + e.getMessage());
            }
        }
        notify();
    }

    public synchronized void kill() {
        kill = true;
        PLog.i(TAG, "Killing Thread: " + getName());
        // The interrupt breaks the worker out of wait, and its handler ends the loop.
        this.interrupt();
    }

    @Override
    public synchronized void run() {
        PLog.i(TAG, "Starting Thread: " + getName());
        while (!kill) {
            // While another thread holds the trie lock, tasks stay queued and the loop checks the
            // lock again after a short wait. With an empty queue it waits until the next enqueue
            // or interrupt wakes it.
            if (!mQueue.isEmpty() && !mFuzzyMatchingUtil.isLocked()) {
                TrieTask<T> task = mQueue.poll();
                if (task != null) {
                    // Actions other than these two are taken off the queue with no effect.
                    switch (task.getAction()) {
                        case "trieInsert":
                            mFuzzyMatchingUtil.insert(task.getWord(), task.getData());
                            break;
                        case "trieRemove":
                            mFuzzyMatchingUtil.remove(task.getWord());
                            break;
                    }
                    inProgress = false;
                    notify();
                }
            } else {
                try {
                    wait(mQueue.isEmpty() ? 0 : 50);
                } catch (InterruptedException e) {
                    // An interrupt is treated as a kill request; the queue and any tasks left in
                    // it are dropped.
                    kill = true;
                    mQueue = null;
                }
            }
        }
    }

}
