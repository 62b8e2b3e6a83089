/*
 * Wraps an OkHttp Dns resolver so each lookup gives up after a fixed time. The delegate's lookup
 * runs on a pooled thread while the caller waits on its Future. A timeout cancels the task and
 * becomes an UnknownHostException, which OkHttp handles as a failure to resolve. The delegate's
 * own UnknownHostException is rethrown as is, and any other failure is rethrown unchecked.
 */
package com.caltanix.sdk.internal;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import okhttp3.Dns;

public class TimeoutDns implements Dns {

    private final Dns defaultDns;
    private final long timeout;
    private final TimeUnit timeUnit;
    /**
     * A cached pool starts a thread for each lookup that finds no idle one, so concurrent lookups
     * do not wait behind a slow one.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public TimeoutDns(Dns defaultDns, long timeout, TimeUnit timeUnit) {
        this.defaultDns = defaultDns;
        this.timeout = timeout;
        this.timeUnit = timeUnit;
    }

    @Override
    public List<InetAddress> lookup(final String hostname) throws UnknownHostException {
        Future<List<InetAddress>> future = null;
        try {
            // 提交DNS查询任务到线程池，并等待结果
            future = executor.submit(new Callable<List<InetAddress>>() {
                @Override
                public List<InetAddress> call() throws Exception {
                    return defaultDns.lookup(hostname);
                }
            });
            // Blocks the calling thread for at most timeout in timeUnit.
            return future.get(timeout, timeUnit); // 设置超时时间

        } catch (Exception e) {
            // 如果发生超时或者其他异常，抛出自定义异常
            if (e instanceof TimeoutException || e.getCause() instanceof TimeoutException) {
                if (future != null) {
                    future.cancel(true);
                }
                throw new UnknownHostException("DNS lookup timed out for " + hostname);
            } else if (e.getCause() instanceof UnknownHostException) {
                throw (UnknownHostException) e.getCause();
            } else {
                // Every other failure, including interruption of the waiting thread, is rethrown
                // unchecked with the original as its cause.
                throw new RuntimeException("Unexpected exception during DNS lookup", e);
            }
        }
    }
}
