package com.apptimize;

public class Worker {

    private final TaskQueue a;

    public Worker() {
        this.a = new TaskQueue();
    }

    public TaskQueue a() {
        return a;
    }
}
