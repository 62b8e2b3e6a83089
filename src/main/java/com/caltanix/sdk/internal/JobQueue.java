package com.caltanix.sdk.internal;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Jobs waiting for the SDK to be ready, run in the order they were added.
 */
public class JobQueue {
    public interface Job extends Runnable {
    }

    private final Queue<Job> jobs = new ConcurrentLinkedQueue<>();

    public void add(Job job) {
        jobs.add(job);
    }

    public Job poll() {
        return jobs.poll();
    }
}
