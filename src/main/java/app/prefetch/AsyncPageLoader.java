/*
 * Runs another PageLoader's prefetch and load work on background executors so callers return at
 * once, while isReachable stays synchronous. Primary-cache prefetches share a three-thread pool,
 * and all other prefetches and every load share one single thread, so those run one at a time in
 * submission order. RuntimeExceptions from the delegate are only logged, and the Futures from
 * submit are dropped, so callers never learn whether a task ran or failed.
 */
package app.prefetch;

import app.log.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncPageLoader implements PageLoader {
    /**
     * Used by load and non-primary prefetch, so a slow request here delays every later task queued
     * behind it.
     */
    public final ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
    /**
     * At most three primary-cache prefetches run at the same time; further ones wait in the pool's
     * queue.
     */
    public final ExecutorService pooledExecutor = Executors.newFixedThreadPool(3);
    public final PageLoader delegate;
    public AsyncPageLoader(PageLoader delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean isReachable(String url) {
        // Runs on the caller's thread, unlike prefetch and load.
        return delegate.isReachable(url);
    }

    @Override
    public void prefetch(final String url, final String refererUrl, final String userAgent, final String cookie, final boolean isPrimaryCache) {
        ExecutorService executor = isPrimaryCache ? pooledExecutor : singleExecutor;
        // The task captures the final parameters; isPrimaryCache both picks the executor and is
        // passed on unchanged.
        executor.submit(() -> {
            try {
                delegate.prefetch(url, refererUrl, userAgent, cookie, isPrimaryCache);
            } catch (RuntimeException e) {
                Logger.logErrorFor(AsyncPageLoader.this, "Unable to prefetch url" + url, e);
            }
        });
    }

    @Override
    public void load(final String url, final String refererUrl, final String userAgent, final String cookie) {
        singleExecutor.submit(() -> {
            try {
                delegate.load(url, refererUrl, userAgent, cookie);
            } catch (RuntimeException e) {
                Logger.logErrorFor(AsyncPageLoader.this, "Unable to load url " + url, e);
            }
        });
    }
}
