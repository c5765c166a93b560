// Stand-in for Minecraft 1.20.1 (the host): small shared helpers (Util): clocks, memoizing, the background executor, written from the mod's callers.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

public class Util {
    /**
     * An unbounded cached pool of daemon threads, all named Worker; Minecraft's background
     * executor is a sized ForkJoinPool with numbered thread names.
     */
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Worker");
        t.setDaemon(true);
        return t;
    });

    public static long m_137550_() { return m_137569_() / 1000000L; }
    public static long getMillis() { return m_137550_(); }
    public static long m_137569_() { return System.nanoTime(); }
    public static ExecutorService m_183991_() { return BACKGROUND; }
    public static <T, R> Function<T, R> m_143827_(Function<T, R> f) {
        Map<T, R> cache = new ConcurrentHashMap<>();
        return t -> cache.computeIfAbsent(t, f);
    }
}
