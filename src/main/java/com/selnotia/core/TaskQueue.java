package com.selnotia.core;

import java.util.LinkedList;

/**
 * Runs posted tasks in order on background threads. At most capacity tasks wait; a post to a full
 * queue waits for room. stop() drops the waiting tasks and ends the threads; a later post starts
 * them again.
 */
public class TaskQueue {
    private final int threads;
    private final int capacity;
    private final LinkedList<Runnable> tasks = new LinkedList<Runnable>();
    private Thread[] workers;

    public TaskQueue(int threads, int capacity) {
        this.threads = Math.max(1, threads);
        this.capacity = Math.max(1, capacity);
    }

    public synchronized void post(Runnable task) {
        while (tasks.size() >= capacity) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        tasks.addLast(task);
        if (workers == null) {
            workers = new Thread[threads];
            for (int i = 0; i < threads; i++) {
                workers[i] = new Thread(this::work, "TaskQueue-" + i);
                workers[i].setDaemon(true);
                workers[i].start();
            }
        }
        notifyAll();
    }

    public synchronized void stop() {
        tasks.clear();
        if (workers != null) {
            for (int i = 0; i < workers.length; i++)
                workers[i].interrupt();
            workers = null;
        }
        notifyAll();
    }

    private void work() {
        Thread self = Thread.currentThread();
        for (;;) {
            Runnable task;
            synchronized (this) {
                while (tasks.isEmpty()) {
                    if (!isWorker(self))
                        return;
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        if (!isWorker(self))
                            return;
                    }
                }
                if (!isWorker(self))
                    return;
                task = tasks.removeFirst();
                notifyAll();
            }
            try {
                task.run();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private boolean isWorker(Thread t) {
        if (workers == null)
            return false;
        for (int i = 0; i < workers.length; i++)
            if (workers[i] == t)
                return true;
        return false;
    }
}
