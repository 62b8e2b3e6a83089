/*
 * Names each new thread from one prefix and an atomic counter starting at 1, so owner "core" and
 * pool "io" give "core-io-1", then "core-io-2".
 */
package com.caltanix.sdk.utils.ThreadUtils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * names the threads of an SDK pool "owner-pool-n"
 */
public class CGThreadFactory implements ThreadFactory {
    private final String namePrefix;
    /**
     * Atomic so that threads created at the same time never share a number.
     */
    private final AtomicInteger threadNumber = new AtomicInteger(1);

    public CGThreadFactory(String owner, String poolName) {
        this.namePrefix = owner + "-" + poolName + "-";
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, namePrefix + threadNumber.getAndIncrement());
    }
}
