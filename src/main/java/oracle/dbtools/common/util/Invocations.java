/*
 * Wraps an object in a dynamic proxy for one interface, so that every call passes through a
 * handler. The handler forwards the call to the target and writes the method name and elapsed time
 * to the class's log at FINE level.
 */
package oracle.dbtools.common.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Records, in the log, each call made on the objects it traces.
 */
public class Invocations {

	/**
	 * A view of the target through the interface that logs each call with its duration.
	 */
	public <T> T trace(final T target, Class<T> type) {
		// The proxy is defined in the interface's class loader; Proxy.newProxyInstance rejects a
		// type that is not an interface.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				long start = System.nanoTime();
				try {
					return method.invoke(target, args);
				} catch (InvocationTargetException e) {
					// Rethrows the target's own exception, so callers see the same exception as
					// when calling the target directly.
					throw e.getCause();
				} finally {
					// This runs in finally, so failed calls are timed too; nanoseconds divided by
					// 1000 give whole microseconds, for example 2,500,000 ns logs "2500 us".
					LOG.fine(method.getDeclaringClass().getSimpleName() + "." + method.getName() + ": " + (System.nanoTime() - start) / 1000 + " us");
				}
			}
		}));
	}

	private static final Log LOG = Log.get(Invocations.class);
}
