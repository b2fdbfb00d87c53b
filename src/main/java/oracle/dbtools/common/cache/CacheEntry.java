/*
 * The volatile field lets a refresh made by one thread be seen by readers on other threads without
 * locking.
 */
package oracle.dbtools.common.cache;

/**
 * A cached value, replaced in place when it is refreshed.
 */
class CacheEntry<V> {

	CacheEntry(V value) {
		this.value = value;
	}

	V get() {
		return value;
	}

	void set(V value) {
		this.value = value;
	}

	private volatile V value;
}
