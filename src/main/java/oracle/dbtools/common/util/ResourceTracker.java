/*
 * Records, per thread, each tracked resource with a Throwable created at the tracking call, and
 * drops it on release, so dumpAndClearLeaks can log what stayed open and the stack that opened it.
 * setup turns tracking on for all threads only when LOG reports FINE as loggable; teardown turns
 * it off and drops the calling thread's map.
 */
package oracle.dbtools.common.util;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Keeps account, per thread, of the resources that are opened and not yet closed, to report
 * those left open at the end of a request.
 */
public abstract class ResourceTracker {

	public static void setup() {
		enabled = LOG.isLoggable(Log.FINE);
	}

	public static void teardown() {
		enabled = false;
		OPEN.remove();
	}

	/**
	 * Forgets what the thread tracked before.
	 */
	public static void reset() {
		OPEN.get().clear();
	}

	public static void track(Object resource) {
		if (enabled && resource != null) {
			// The Throwable captures the stack of this call; tracking the same object again
			// replaces the earlier one.
			OPEN.get().put(resource, new Throwable("opened here"));
		}
	}

	/**
	 * Called for every closed resource, also for null.
	 */
	public static void release(Object resource) {
		if (resource != null) {
			OPEN.get().remove(resource);
		}
	}

	/**
	 * Logs the resources still open, with where they were opened, and forgets them.
	 */
	public static void dumpAndClearLeaks() {
		for (Map.Entry<Object, Throwable> leak : OPEN.get().entrySet()) {
			LOG.fine("Not closed: " + leak.getKey());
			LOG.fine(leak.getValue());
		}
		OPEN.get().clear();
	}

	private ResourceTracker() {
	}

	private static volatile boolean enabled;

	private static final ThreadLocal<Map<Object, Throwable>> OPEN = new ThreadLocal<Map<Object, Throwable>>() {
		@Override
		protected Map<Object, Throwable> initialValue() {
			return new IdentityHashMap<Object, Throwable>();
		}
	};

	private static final Log LOG = Log.get(ResourceTracker.class);
}
