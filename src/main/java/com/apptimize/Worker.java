/*
 * Owns one TaskQueue, created with the worker and kept for its whole life.
 */
package com.apptimize;

public class Worker {

    private final TaskQueue taskQueue;

    public Worker() {
        this.taskQueue = new TaskQueue();
    }

    public TaskQueue getTaskQueue() {
        return taskQueue;
    }
}
