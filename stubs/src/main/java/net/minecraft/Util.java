// Stand-in for the game (Minecraft): clocks, the background executor, memoizing and the platform.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

public class Util {
	private static final AtomicInteger WORKER_COUNT = new AtomicInteger(1);
	private static final ExecutorService BACKGROUND = Executors.newFixedThreadPool(
			Math.max(1, Math.min(Runtime.getRuntime().availableProcessors() - 1, 4)), r -> {
				Thread t = new Thread(r, "Worker-Main-" + WORKER_COUNT.getAndIncrement());
				t.setDaemon(true);
				return t;
			});

	private Util() {
	}

	public static long m_137550_() {
		return m_137569_() / 1_000_000L;
	}

	public static long getMillis() {
		return m_137550_();
	}

	public static long m_137569_() {
		return System.nanoTime();
	}

	public static ExecutorService m_183991_() {
		return BACKGROUND;
	}

	public static <T, R> Function<T, R> m_143827_(Function<T, R> function) {
		Map<T, R> cache = new ConcurrentHashMap<>();
		return key -> cache.computeIfAbsent(key, function);
	}

	/**
	 * Unlike the game, which returns SOLARIS for a name with solaris or sunos, this stub never
	 * returns SOLARIS: such a name gives UNKNOWN.
	 */
	public static OS m_137581_() {
		String name = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT);
		if (name.contains("win")) return OS.WINDOWS;
		if (name.contains("mac")) return OS.OSX;
		if (name.contains("linux") || name.contains("unix")) return OS.LINUX;
		return OS.UNKNOWN;
	}

	/** The operating system; nothing is opened from here, an address to open is printed instead. */
	public enum OS {
		LINUX,
		SOLARIS,
		WINDOWS,
		OSX,
		UNKNOWN;

		public void m_137646_(String uri) {
			System.out.println("[open] " + uri);
		}
	}
}
