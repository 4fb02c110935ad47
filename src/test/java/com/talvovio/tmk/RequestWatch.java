package com.talvovio.tmk;

import java.net.CookieHandler;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;

/**
 * Watches the app's requests of one action, or those a test picks, through the JVM's cookie
 * handler, which each connection asks before it sends: which threads sent them, and, when holding, keeps the first one waiting
 * until release(). close() puts the former handler back.
 */
public class RequestWatch implements AutoCloseable {
    public final List<Thread> senders = new CopyOnWriteArrayList<>();
    private final CountDownLatch released = new CountDownLatch(1);
    private final CookieHandler kept = CookieHandler.getDefault();

    public RequestWatch(String action, boolean hold) {
        this(uri -> String.valueOf(uri.getQuery()).equals("action=" + action), hold);
    }

    public RequestWatch(Predicate<URI> watched, boolean hold) {
        CookieHandler.setDefault(new CookieHandler() {
            @Override
            public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) {
                if (watched.test(uri)) {
                    senders.add(Thread.currentThread());
                    if (hold && senders.size() == 1) {
                        try {
                            released.await();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                }
                return Collections.emptyMap();
            }

            @Override
            public void put(URI uri, Map<String, List<String>> headers) { }
        });
    }

    /** Waits, 30 s at most, until n requests of the action have come this far. */
    public void awaitSenders(int n) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; senders.size() < n && System.currentTimeMillis() < end; )
            Thread.sleep(10);
    }

    public void release() {
        released.countDown();
    }

    @Override
    public void close() {
        release();
        CookieHandler.setDefault(kept);
    }
}
