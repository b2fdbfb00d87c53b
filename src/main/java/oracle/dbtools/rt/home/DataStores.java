/*
 * Static helpers for JE access. track wraps an EntityCursor so that closing it also calls
 * ResourceTracker.release. unwrap turns a common Transaction back into the JE transaction inside a
 * BDBTransaction.
 */
package oracle.dbtools.rt.home;

import com.sleepycat.je.CacheMode;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;

import java.util.Iterator;

import oracle.dbtools.common.util.ResourceTracker;

public abstract class DataStores {
  
  /**
   * The private constructor together with the abstract modifier means no instance can exist; only
   * the static methods are used.
   */
  private DataStores() {
    super();
  }
  
  /**
   * The wrapper forwards every cursor operation unchanged. Only close does extra work, and dup
   * wraps its result so the copy gets the same close handling.
   */
  public static <T> EntityCursor<T> track(final EntityCursor<T> cursor) {
    return new TrackedEntityCursor<>(cursor);
  }
  
  /**
   * null comes back as null. A BDBTransaction yields its JE transaction. Any other Transaction
   * implementation throws IllegalArgumentException, because its JE handle cannot be reached.
   */
  public static com.sleepycat.je.Transaction unwrap(oracle.dbtools.common.txn.Transaction txn) {
    if (txn == null) {
      return null;
    }
    if (txn instanceof BDBTransaction) {
      return ((BDBTransaction) txn).txn;
    }
    throw new IllegalArgumentException(txn.toString() + " is not a BDBTransaction");
  }
  
  /**
   * Holds the one wrapped cursor. Apart from close and dup, every method is a direct call on that
   * cursor.
   */
  private static final class TrackedEntityCursor<T>
  implements EntityCursor<T> {
    
    private TrackedEntityCursor(final EntityCursor<T> cursor) {
      this.cursor = cursor;
    }
    
    @Override public void close() 
    throws DatabaseException {
      // The release comes before close, so the cursor is already released from the tracker even if
      // cursor.close throws.
      ResourceTracker.release(cursor);
      cursor.close();
    }
    
    @Override public int count() 
    throws DatabaseException {
      return cursor.count();
    }
    
    @Override public T current() 
    throws DatabaseException {
      return cursor.current();
    }
    
    @Override public T current(final LockMode lockMode) 
    throws DatabaseException {
      return cursor.current(lockMode);
    }
    
    @Override public boolean delete() 
    throws DatabaseException {
      return cursor.delete();
    }
    
    @Override public EntityCursor<T> dup() 
    throws DatabaseException {
      // The duplicate is wrapped too, so closing it also calls ResourceTracker.release.
      return track(cursor.dup());
    }
    
    @Override public T first() 
    throws DatabaseException {
      return cursor.first();
    }
    
    @Override public T first(final LockMode lockMode) 
    throws DatabaseException {
      return cursor.first(lockMode);
    }
    
    @Override public CacheMode getCacheMode() {
      return cursor.getCacheMode();
    }
    
    /**
     * The iterator comes straight from the wrapped cursor, so iterating adds no tracking of its
     * own.
     */
    @Override public Iterator<T> iterator() {
      return cursor.iterator();
    }
    
    @Override public Iterator<T> iterator(final LockMode lockMode) {
      return cursor.iterator(lockMode);
    }
    
    @Override public T last() 
    throws DatabaseException {
      return cursor.last();
    }
    
    @Override public T last(final LockMode lockMode) 
    throws DatabaseException {
      return cursor.last(lockMode);
    }
    
    @Override public T next() 
    throws DatabaseException {
      return cursor.next();
    }
    
    @Override public T next(final LockMode lockMode) 
    throws DatabaseException {
      return cursor.next(lockMode);
    }
    
    @Override public T nextDup() 
    throws DatabaseException {
      return cursor.nextDup();
    }
    
    public T nextDup(final LockMode lockMode) 
    throws DatabaseException {
      return cursor.nextDup(lockMode);
    }
    
    @Override public T nextNoDup() 
    throws DatabaseException {
      return cursor.nextNoDup();
    }
    
    public T nextNoDup(final LockMode lockMode) 
    throws DatabaseException {
      return cursor.nextNoDup(lockMode);
    }
    
    @Override public T prev() 
    throws DatabaseException {
      return cursor.prev();
    }
    
    @Override public T prev(final LockMode lockMode) 
    throws DatabaseException {
      return cursor.prev(lockMode);
    }
    
    @Override public T prevDup() 
    throws DatabaseException {
      return cursor.prevDup();
    }
    
    @Override public T prevDup(final LockMode lockMode) 
    throws DatabaseException {
      return cursor.prevDup(lockMode);
    }
    
    @Override public T prevNoDup() 
    throws DatabaseException {
      return cursor.prevNoDup();
    }
    
    @Override public T prevNoDup(final LockMode lockMode) 
    throws DatabaseException {
      return cursor.prevNoDup(lockMode);
    }
    
    @Override public void setCacheMode(final CacheMode cacheMode) {
      cursor.setCacheMode(cacheMode);
    }
    
    @Override public boolean update(final T entity) 
    throws DatabaseException {
      return cursor.update(entity);
    }
    
    /*
     * PRIVATE
     */
    
    private final EntityCursor<T> cursor;

  }
  
}
