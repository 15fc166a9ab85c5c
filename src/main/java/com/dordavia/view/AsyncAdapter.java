/*
 * Runs a pool of three background threads that keep taking load tasks from a shared queue, run
 * each one through the subclass's executeTask, and pass each success to onTaskLoaded. The
 * constructor creates uiHandler on the constructing thread's looper and starts the workers at
 * once. Subclass callbacks therefore run on worker threads, not on the thread that built the
 * adapter. The queue list is shared by all workers and is guarded by the adapter's monitor through
 * the synchronized addTask and pollTask.
 */
package com.dordavia.view;

import android.content.Context;
import android.os.Handler;
import android.widget.ArrayAdapter;

import app.util.AppLog;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class AsyncAdapter extends ArrayAdapter {
    protected Handler uiHandler;
    private ArrayList taskQueue;
    private ArrayList workerThreads;
    
    public AsyncAdapter(Context context, int resource, Object[] objects) {
        super(context, resource, objects);
        uiHandler = new Handler();
        initQueue(context);
    }
    
    private void initQueue(Context context) {
        taskQueue = new ArrayList();
        startWorkers();
    }
    
    protected abstract void onTaskLoaded(LoadTask task);
    
    /**
     * Removes and returns the head of the queue, or returns null when the queue is empty. Workers
     * pass that null straight to executeTask, so subclasses must accept a null task.
     */
    protected synchronized LoadTask pollTask() {
        LoadTask t = null;
        if (!taskQueue.isEmpty()) {
            t = (LoadTask) taskQueue.get(0);
            if (null != t) {
                taskQueue.remove(t);
            }
        }
        return t;
    }
    
    /**
     * Duplicates are detected by equals through contains, so a task already waiting is queued only
     * once. The check scans the whole queue.
     */
    protected synchronized void addTask(LoadTask t) {
        if (!taskQueue.contains(t)) {
            taskQueue.add(t);
        }
    }
    
    public void startWorkers() {
        AppLog.log("AsyncAdapter", "start");
        // The null check means repeated calls start no extra threads while workers exist. Once
        // stopWorkers has nulled the list, the next call starts a fresh set of three.
        if (null == workerThreads) {
            workerThreads = new ArrayList();
            int i;
            for (i = 0; i < 3; i++) {
                LoadThread worker = new LoadThread(this);
                workerThreads.add(worker);
                worker.start();
            }
        }
    }
    
    public void stopWorkers() {
        AppLog.log("AsyncAdapter", "stop");
        if (null != workerThreads) {
            Iterator workerIterator = workerThreads.iterator();
            while (workerIterator.hasNext()) {
                LoadThread worker = (LoadThread) workerIterator.next();
                // Clearing the volatile flag ends a worker's loop after its current task and
                // pause. The join waits at most 100 ms per worker, so a worker still inside
                // executeTask can outlive this method.
                worker.running = false;
                try {
                    worker.join(100);
                } catch (InterruptedException ie) {
                    AppLog.logError("AsyncAdapter", "LoadThread stop:" + ie.getMessage());
                }
            }
            workerThreads.clear();
            workerThreads = null;
        }
    }
    
    protected abstract boolean executeTask(LoadTask task);

    public static abstract class LoadTask {
        private int position = -1;
    }
    
    private static class LoadThread extends Thread {
        private AsyncAdapter owner;
        public volatile boolean running;
        
        public LoadThread(AsyncAdapter owner) {
            this.owner = owner;
        }
        
        @Override
        public void run() {
            if (null != owner) {
                running = true;
                boolean success = false;
                while (running) {
                    LoadTask t = owner.pollTask();
                    // This runs even when the queue was empty, so each idle worker makes a
                    // null-task call about every 10 ms.
                    success = owner.executeTask(t);
                    if (success) {
                        owner.onTaskLoaded(t);
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                    }
                }
                // The owner reference is dropped once the loop ends, so a finished thread no
                // longer holds the adapter.
                owner = null;
            }
        }
    }
}
