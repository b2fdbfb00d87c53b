/*
 * Closes arbitrary objects by trying a chain of Closer strategies in order until one reports
 * success, and ignores IOExceptions from flushing and from each closer. The built-in chain covers
 * AutoCloseable, java.util iterators (counted as closed with no action), the three shared empty
 * collections, and ZipFile; register appends more. Each close(T) call ends by releasing the object
 * from ResourceTracker, whether or not it was closed. Two FilterInputStream wrappers change what
 * close does: one closes other objects in place of the stream, and the other does nothing.
 */
package oracle.dbtools.common.util;

import java.io.FilterInputStream;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.zip.ZipFile;

import oracle.dbtools.common.CommonMessages;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.UnrecoverableException;

/**
 * Utility methods for closing things. 
 * <p/>
 * Yes, this isn't right. Closing things should be handled automatically 
 * by using ".try{}.finally{}" syntax. Unfortunately this can't be
 * applied arbitrarily to code, and in some cases it is important to
 * close things that are implictly held open by other objects in the
 * system. Doing this requires this method.
 */
public abstract class Closeables {
	
	/**
	 * Closing the returned stream closes only the dependents, not inputStream itself, unless it is
	 * also passed among them.
	 */
	public static InputStream alsoClose(InputStream inputStream, Object... dependents) {
		return new AlsoClose(inputStream, dependents);
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void close(Object... closeables) {
		// Closes each element in array order; null elements are skipped by close(T).
		for (final Object closeable : closeables) {
			close((Object)closeable);
		}
	}
	
	/**
	 * Flushes first when the object is Flushable, then asks each closer in turn and stops at the
	 * first that returns true. A closer that throws IOException counts as not having closed the
	 * object, and the next one is tried.
	 */
	public static <T> void close(T closeable) {
		if (closeable != null) {
			if (closeable instanceof Flushable) {
				try {
					((Flushable)closeable).flush();
				} catch (IOException ioException) {
					// don't care
				}
			}
			
			// we either close it because we know about the type
			// or it silently disappears (and hopefully it doesn't hold
			// any ACTUAL resources)
			boolean closed = false;
			for (final Closer closer : THE_CLOSERS) {
				try {
					closed = closer.close(closeable);
					if (closed) {
						break;
					}
				} catch (IOException ioException) {
					// I don't care!
				}
			}
			
			// Nothing in this class sets FAIL_ON_NOT_CLOSED, so an object no closer handles stays
			// as it is and no exception is thrown.
			if (!closed &&FAIL_ON_NOT_CLOSED) {
				throw UnrecoverableException.unrecoverable(
						new TranslatableMessage(CommonMessages.class, "Closeables.0",
								"Don't know how to close instances of type: ", closeable.getClass().getName())
				);
			}
		}
		
		// Runs for null and for objects that no closer handled as well.
		ResourceTracker.release(closeable);
	}
	
	public static InputStream ignoreClose(InputStream doNotClose) {
		return new IgnoreCloseStream(doNotClose);
	}
	
	public static void register(Closer closer) {
		// Appends after the built-in closers, so those are tried first; registering the same
		// instance again leaves the set, and so its order, unchanged.
		THE_CLOSERS.add(closer);
	}
	
	/**
	 * Accepts instances whose class is the expected type or a subtype, casts them and passes them
	 * to closeType.
	 */
	public static abstract class BaseCloser<T> implements Closer {
		
		protected BaseCloser(Class<T> expectedType) {
			this.type = expectedType;
		}
		
		public boolean close(Object instance) throws IOException {
			if (instance != null) {
				if (canClose(instance)) {
					closeType(type.cast(instance));
					return true;
				}
			}
			return false;
		}

		@Override
		public String toString() {
			return "BaseCloser [type=" + type + "]";
		}
		
		protected boolean canClose(Object instance) {
			return type.isAssignableFrom(instance.getClass());
		}
		
		protected abstract void closeType(T closeable) throws IOException;
		
		private final Class<T> type;
		
	}
	
	public static interface Closer {
		boolean close(Object instance) throws IOException;
	}

	private static final class AlsoClose extends FilterInputStream {
		
		private AlsoClose(InputStream in, Object[] dependents) {
			super(in);
			
			this.dependents = dependents;
		}
		
		@Override
		public void close() throws IOException {
			Closeables.close(dependents);
		}

		private final Object[] dependents;

	}
	
	private static final class CloseableCloser extends BaseCloser<AutoCloseable> {

		private CloseableCloser(Class<AutoCloseable> expectedType) {
			super(expectedType);
		}

		@Override
		protected void closeType(AutoCloseable closeable) throws IOException {
			// Any other exception, unchecked ones included, is wrapped in IOException, so close(T)
			// ignores it and moves on to the next closer.
			try {
				closeable.close();
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				// JDBC objects (connections, statements, result sets) are only AutoCloseable
				throw new IOException(e);
			}
		}

	}
	
	private static final class CollectionIteratorCloser extends BaseCloser<Iterator> {
		
		private CollectionIteratorCloser() {
			super(Iterator.class);
		}
		
		@Override
		protected boolean canClose(Object instance) {
			boolean isIterator = super.canClose(instance);
			// Only iterators whose class is under java.util (inner classes such as
			// java.util.ArrayList$Itr included) match, and closing them does nothing; other
			// iterators fall through to later closers.
			return isIterator && instance.getClass().getName().startsWith("java.util.");
		}
		
		@Override
		protected void closeType(Iterator closeable)
				throws IOException {
			// nada
		}
	}
	
	private static final class EmptyCollectionCloser implements Closer {
		
		public boolean close(Object instance) throws IOException {
			// Matches the three shared empty collections by identity and reports them closed
			// without doing anything.
			return instance == Collections.EMPTY_LIST || instance == Collections.EMPTY_SET || instance == Collections.EMPTY_MAP;
		}
		
	}
	
	private static final class IgnoreCloseStream extends FilterInputStream {
		
		private IgnoreCloseStream(InputStream in) {
			super(in);
		}
		
		/**
		 * Leaves the wrapped stream open.
		 */
		@Override
		public void close() throws IOException {
		}
		
		@Override
		public String toString() {
			return in.toString();
		}
	}
	
	private static final class ZipCloser extends BaseCloser<ZipFile> {
		
		private ZipCloser(Class<ZipFile> expectedType) {
			super(expectedType);
		}
		
		@Override
		protected void closeType(ZipFile closeable) throws IOException {
			closeable.close();
		}
		
	}
	
	private static final Closer CLOSEABLE = new CloseableCloser(AutoCloseable.class);
	
	private static final Closer COLLECTIONS_ITERATOR = new CollectionIteratorCloser();
	
	private static final Closer EMPTY_COLLECTIONS = new EmptyCollectionCloser();
	
	private static final Closer ZIP_FILE = new ZipCloser(ZipFile.class);
	
	private static boolean FAIL_ON_NOT_CLOSED = false;
	
	private static final Set<Closer> THE_CLOSERS;
	
	static {
		// Order matters, because close(T) stops at the first closer that succeeds, and
		// AutoCloseable is tried first.
		THE_CLOSERS = new LinkedHashSet<Closer>(
				Arrays.asList(
						CLOSEABLE,
						COLLECTIONS_ITERATOR,
						EMPTY_COLLECTIONS,
						ZIP_FILE
				)
		);
	}
		
}
