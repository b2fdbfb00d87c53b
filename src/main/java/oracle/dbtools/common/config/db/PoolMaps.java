/*
 * Holds the current pool mappings in a versioned associative array keyed by pattern and type, and
 * lets only one thread at a time change them through a Builder. A thread gets a Builder from
 * acquireBuilder or tryAcquireBuilder, which records that thread in builderLock. It then clears or
 * adds maps and calls build, which publishes the new version, stamps lastVersioned and releases
 * the lock. Each version builder is given COMPARATOR as its sort order, which ranks base-path keys
 * before base-url keys and base-url keys before regex keys.
 */
package oracle.dbtools.common.config.db;

import java.util.Comparator;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import oracle.dbtools.common.config.ConfigurationsProvider;
import oracle.dbtools.common.util.AssociativeArrays;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.VersionedAssociativeArray;

/**
 * A thread must acquire the builder and release it when it is done. Building
 * the builder also releases it.
 */
class PoolMaps implements Iterable<PoolMap>
{
	/*
	 * lookup PoolMap by pattern and type for match
	 */
	
	/** 
	* INTERNAL USE ONLY
	*/
    @Override
    public Iterator<PoolMap> iterator()
    {
    	return AssociativeArrays.values(pools).iterator();
    }

    /**
     * Blocks until the lock is won, retrying tryAcquireBuilder every 10 milliseconds, so it never
     * returns null. An interrupt during the sleep is only logged and the wait goes on. It must not
     * be called by a thread that already holds the lock: only that thread can release it, so the
     * call would wait indefinitely.
     */
    Builder acquireBuilder() {
		Builder builder = tryAcquireBuilder();
		
		while (builder == null) {
			try {
				// Avoid spinning for acquire
				TimeUnit.MILLISECONDS.sleep(10);
			} catch (InterruptedException e) {
			  LOG.fine(e);
			}
			builder = tryAcquireBuilder();
		}

		return builder;
	}
	
    long lastVersioned() {
      return lastVersioned;
    }
    
	/**
	 * The compare-and-set claims the lock only when no thread holds it. Otherwise it returns null
	 * at once, even when the calling thread is itself the holder.
	 */
	Builder tryAcquireBuilder() {
		Thread currentThread = Thread.currentThread();
		if (builderLock.compareAndSet(null, currentThread)) {
			LOG.fine("Granting PoolMaps.Builder lock to: " + currentThread);
			
			return new Builder(pools.versionBuilder().sortOrder(COMPARATOR));
		} else {
			LOG.finest("Refusing to grant PoolMaps.Builder lock to: " + currentThread + " because thread: " + builderLock.get() + " is holding it");
			
			return null;
		}
	}
	
	private static final Comparator<PoolMapKey> COMPARATOR = new PoolMapKeyComparator();
	
	private static final Log LOG = Log.get(PoolMaps.class);
	
	/**
	 * Holds the thread that owns the builder, or null when the builder is free.
	 */
	private volatile AtomicReference<Thread> builderLock = new AtomicReference<Thread>();
	
  /**
   * Millisecond time of the last build, or -1 until the first one.
   */
  private volatile long lastVersioned = -1;
	  
	private final VersionedAssociativeArray<PoolMapKey, PoolMap> pools = AssociativeArrays.versioned();
	
	class Builder {
		Builder(
			final VersionedAssociativeArray.VersionedBuilder<PoolMapKey, PoolMap> builder)
		{
			this.builder = builder;
		}
		
		/**
		 * A missing pool is only logged and the map is still added. Because entries are keyed by
		 * pattern and type, a later map with the same pattern and type takes the earlier one's
		 * place. The earlier one is fetched first only so it can be logged.
		 */
		Builder add(PoolMap poolMap) {
		  
		  checkPoolExists(poolMap);
		  
			PoolMapKey key = new PoolMapKey(poolMap.pattern(), poolMap.type());
			
			PoolMap old = builder.get(key);

			builder.add(key, poolMap);
			
			if (old != null) {
				LOG.fine("Replaced: " + old);
			}
			
			LOG.fine("Added: " + poolMap);
			
			return this;
		}
		
		Builder addMap(String pattern,
		               String poolName,
		               String workspaceIdentifier,
		               String serviceName,
		               PoolMapType type,
		               long updated
		               )
        {
  
		  // Base-path patterns get a leading and a trailing slash before keying, so "hr", "/hr"
		  // and "hr/" all become "/hr/" and share one key. Other types keep the pattern as given.
		  switch (type) {
          case BASE_PATH: {
            pattern = normalizeBasePath(pattern);
            
            break;
          }
          default: {
          }
        }
          return add(new PoolMap(pattern, poolName, workspaceIdentifier, serviceName, type, updated));
        }

		PoolMaps build() {
		  final long now = System.currentTimeMillis();
		        
		  // Must build the versioned builder first...
		  builder.build();
		  
		  // ... then set our timestamp
		  PoolMaps.this.lastVersioned = now;
		  
		  release();
		  
			return PoolMaps.this;
		}
		
		/**
		 * Drops every staged entry, so the next build holds only maps added after this call.
		 */
		Builder clear() {
			builder.clear();
			LOG.fine("cleared all PoolMaps");
			return this;
		}

		/**
		 * Frees the lock only when called by the owning thread. From any other thread, or after
		 * build has already released the lock, it does nothing.
		 */
		void release() {
			builderLock.compareAndSet(Thread.currentThread(), null);
		}
		
		private final VersionedAssociativeArray.VersionedBuilder<PoolMapKey, PoolMap> builder;

    /**
     * Lower-cases the pool name before asking the configurations provider. An
     * IllegalStateException from the provider is logged at finest and ignored.
     */
    private void checkPoolExists(PoolMap poolMap) {
      final String poolName = poolMap.poolName();

      try {
        if (ConfigurationsProvider.INSTANCE.exists(poolName.toLowerCase())) {
          // Pool exists. We don't care.
        }
        else {
          // Pool doesn't exist. This isn't ideal - but this is not the point at which mappings are checked.
          if (LOG.isLoggable(Log.SEVERE)) {
            StringBuilder msg = new StringBuilder();

            msg.append("***  POOL DOES NOT EXIST ****\n");
            msg.append("***  PoolName:" + poolName + " ****\n");
            msg.append("***  POOL DOES NOT EXIST ****\n");

            LOG.severe(msg.toString());
          }
        }
      }
      catch (IllegalStateException e) {
        LOG.finest(e);
      }
    }
    
      private String normalizeBasePath(String pattern)
      {
        if (pattern != null) {
          if (!pattern.startsWith("/")) {
            pattern = "/" + pattern;
          }

          if (!pattern.endsWith("/")) {
            pattern = pattern + "/";
          }
        }
        return pattern;
      }

	}
	
	/**
	 * Two keys are equal when both pattern and type match, so workspace and service name do not
	 * tell entries apart.
	 */
	private static final class PoolMapKey
	{
		private PoolMapKey(String pattern, PoolMapType type) {
			super();
			this.pattern = pattern;
			this.type = type;
		}

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      PoolMapKey other = (PoolMapKey) obj;
      if (pattern == null) {
        if (other.pattern != null) {
          return false;
        }
      } else if (!pattern.equals(other.pattern)) {
        return false;
      }
      if (type != other.type) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + (pattern == null ? 0 : pattern.hashCode());
      result = prime * result + (type == null ? 0 : type.hashCode());
      return result;
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("PoolMapKey [pattern=");
      builder.append(pattern);
      builder.append(", type=");
      builder.append(type);
      builder.append("]");
      return builder.toString();
    }

    private final String pattern;
		private final PoolMapType type;
	}
	
	private static final class PoolMapKeyComparator implements Comparator<PoolMapKey>
	{
		/*
		 * A comparator that sorts in order of the enum we were declared
		 * in. That's type then pattern.
		 */
		
		/** 
		 * INTERNAL USE ONLY
		 */
		@Override
		public int compare(PoolMapKey o1, PoolMapKey o2)
		{
			if (o1 == o2) { return 0; }
			
			if (o1 == null) { return -1; }
			
			if (o2 == null) { return 1; }
			
			int diff = o1.type.compareTo(o2.type);
			
			if (diff == 0) {
				if (o1.pattern == null) { return -1; }
				
				if (o2.pattern == null) { return 1; }
				
				// Negating the comparison sorts patterns in descending order, which puts a longer
				// pattern ahead of its own prefix. For example, "/hr/sub/".compareTo("/hr/") is
				// positive, and negated it becomes negative, so "/hr/sub/" sorts first.
				diff = -o1.pattern.compareTo(o2.pattern);
			}
			
			return diff;
		}
	}
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("PoolMaps [builderLock=");
    builder.append(builderLock);
    builder.append(", lastVersioned=");
    builder.append(lastVersioned);
    builder.append(", pools=");
    builder.append(pools);
    builder.append("]");
    return builder.toString();
  }
}
