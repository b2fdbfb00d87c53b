package oracle.dbtools.common.util;

/**
 * Keeps account of the resources that are closed.
 */
public abstract class ResourceTracker {

	/**
	 * Called for every closed resource, also for null.
	 */
	public static void release(Object resource) {
		// nothing is tracked yet, so nothing is left to forget
	}

	private ResourceTracker() {
	}
}
