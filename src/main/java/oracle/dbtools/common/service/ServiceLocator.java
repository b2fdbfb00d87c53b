/*
 * Keeps a process-wide registry, guarded by the class lock, of the annotated service classes read
 * from every services list on a class loader. setup records one Registration per loadable
 * annotated class and sorts them by priority. The acquire methods walk that order and lazily make,
 * inject, activate and share the instances. The activated list records creation order so that
 * teardown can deactivate in reverse. Until setup runs, and again after teardown, every lookup
 * finds nothing.
 */
package oracle.dbtools.common.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.CommonMessages;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Log;
import oracle.dbtools.common.util.Text;

/**
 * Finds the classes annotated with Service and hands out one shared instance of each. Every entry
 * of the class path lists its service classes, one class name a line, in the resource
 * META-INF/services.list.
 * <p>
 * A service provides the types its annotation names, or else its own class and the interfaces it
 * declares itself. Instances are made on first use: their Reference fields are filled, then their
 * activate(ServiceProperties) method, if any, is called; a NotAvailableException from it leaves the
 * service out. Providers of a type come in order of decreasing priority.
 */
public abstract class ServiceLocator {

	public static synchronized void setup(ClassLoader loader) {
		// Deactivates whatever an earlier setup made, before the registry is replaced.
		teardown();
		Map<String, Registration> found = new LinkedHashMap<String, Registration>();
		try {
			for (Enumeration<URL> lists = loader.getResources(SERVICES); lists.hasMoreElements();) {
				for (String name : names(lists.nextElement())) {
					// A class named in several lists is registered once, from the first list
					// naming it; a name that failed is not stored, so a later list naming it tries
					// again.
					if (!found.containsKey(name)) {
						Registration registration = register(loader, name);
						if (registration != null) {
							found.put(name, registration);
						}
					}
				}
			}
		} catch (IOException e) {
			LOG.severe(e);
		}
		List<Registration> sorted = new ArrayList<Registration>(found.values());
		// The sort is stable, so services of equal priority keep the order in which the lists name
		// them.
		Collections.sort(sorted, BY_PRIORITY);
		registrations = sorted;
	}

	/**
	 * The best available provider of the type, or null when there is none.
	 */
	public static synchronized <T> T acquire(Class<T> type) {
		// Matches the exact type only; an unavailable registration is skipped, and one whose
		// activation fails now returns null, so the search moves on.
		for (Registration registration : registrations) {
			if (registration.provides(type)) {
				Object instance = registration.instance();
				if (instance != null) {
					return type.cast(instance);
				}
			}
		}
		return null;
	}

	public static synchronized <T> Iterable<T> acquireAll(Class<T> type) {
		List<T> all = new ArrayList<T>();
		for (Registration registration : registrations) {
			if (registration.provides(type)) {
				Object instance = registration.instance();
				if (instance != null) {
					all.add(type.cast(instance));
				}
			}
		}
		return all;
	}

	/**
	 * The providers of the type or of one of its subtypes, such as the providers of interfaces
	 * that extend it.
	 */
	public static synchronized <T> Iterable<T> acquireAllAssignable(Class<T> type) {
		List<T> all = new ArrayList<T>();
		for (Registration registration : registrations) {
			// A service providing B, where B extends A, is found here for A but not by
			// acquireAll(A).
			if (registration.providesAssignable(type)) {
				Object instance = registration.instance();
				if (instance != null) {
					all.add(type.cast(instance));
				}
			}
		}
		return all;
	}

	/**
	 * Makes the services marked immediate.
	 */
	public static synchronized void activateImmediates() {
		for (Registration registration : registrations) {
			if (registration.service.immediate()) {
				// A failure here marks that service unavailable instead of stopping the others.
				registration.instance();
			}
		}
	}

	/**
	 * Deactivates the services made, latest first, and forgets all services.
	 */
	public static synchronized void teardown() {
		// Reverse order deactivates a service before the services it was injected with, since
		// those were made and listed first, outside of reference cycles.
		for (int i = activated.size() - 1; i >= 0; i--) {
			Registration registration = activated.get(i);
			try {
				call(registration.instance, "deactivate", registration.properties());
			} catch (Throwable t) {
				LOG.warning(t);
			}
			registration.instance = null;
		}
		activated.clear();
		registrations = Collections.emptyList();
	}

	private static Registration register(ClassLoader loader, String name) {
		try {
			// Loads without initializing, so static initializers do not run when the class is
			// registered.
			Class<?> type = Class.forName(name, false, loader);
			Service service = type.getAnnotation(Service.class);
			if (service == null) {
				LOG.warning(new TranslatableMessage(CommonMessages.class, "ServiceLocator.2", "Not a service: {0}", name).toString());
				return null;
			}
			return new Registration(type, service);
		} catch (Throwable t) {
			// a service whose classes are not all at hand, such as one for another container
			LOG.fine(new TranslatableMessage(CommonMessages.class, "ServiceLocator.0", "Cannot load service: {0}, reason: {1}", name, t).toString());
			return null;
		}
	}

	private static List<String> names(URL list) throws IOException {
		List<String> names = new ArrayList<String>();
		InputStream in = list.openStream();
		try {
			BufferedReader reader = new BufferedReader(Text.reader(in));
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				line = line.trim();
				// Lines are trimmed, then blank lines and lines starting with '#' are skipped.
				if (!line.isEmpty() && !line.startsWith("#")) {
					names.add(line);
				}
			}
		} finally {
			Closeables.close(in);
		}
		return names;
	}

	/**
	 * Calls the method of that name taking ServiceProperties, declared by the class or one of its
	 * superclasses, if there is one.
	 */
	private static void call(Object instance, String name, ServiceProperties properties) throws Throwable {
		// The most derived declaration wins and ends the search; when no class declares the method
		// nothing happens, so activate and deactivate are optional.
		for (Class<?> type = instance.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Method method = type.getDeclaredMethod(name, ServiceProperties.class);
				method.setAccessible(true);
				method.invoke(instance, properties);
				return;
			} catch (NoSuchMethodException e) {
				// look in the superclass
			} catch (InvocationTargetException e) {
				// Unwrapped so that a NotAvailableException thrown by activate reaches the catch
				// in instance().
				throw e.getCause();
			}
		}
	}

	private static final class Registration {

		private Registration(Class<?> type, Service service) {
			this.type = type;
			this.service = service;
			List<Class<?>> provided = new ArrayList<Class<?>>(Arrays.asList(service.provides()));
			// With no provides given, the class offers itself and only the interfaces it names
			// directly: for X implements A, where A extends B, that is X and A, so acquire(B)
			// misses it.
			if (provided.isEmpty()) {
				provided.add(type);
				provided.addAll(Arrays.asList(type.getInterfaces()));
			}
			this.provides = provided;
		}

		private boolean provides(Class<?> wanted) {
			return !unavailable && provides.contains(wanted);
		}

		private boolean providesAssignable(Class<?> wanted) {
			for (Class<?> provided : provides) {
				if (!unavailable && wanted.isAssignableFrom(provided)) {
					return true;
				}
			}
			return false;
		}

		private ServiceProperties properties() {
			return new ServiceProperties(service);
		}

		/**
		 * The shared instance, made and activated on first use; null when the service is not
		 * available. A service that refers back to one being made gets it before its activation.
		 */
		private Object instance() {
			// Once unavailable, it is not retried until the next setup builds new registrations.
			if (instance == null && !unavailable) {
				try {
					// Assigned before injection, so a service reached again through its own
					// references gets this instance rather than a second one.
					instance = type.newInstance();
					inject(instance);
					// Listed before activate runs so that the order matches creation; disable
					// removes it again if activation fails.
					activated.add(this);
					call(instance, "activate", properties());
				} catch (NotAvailableException e) {
					LOG.fine(e);
					disable();
				} catch (Throwable t) {
					// Any other failure, including one from the constructor or from injection, is
					// logged as severe and disables the service.
					LOG.severe(new TranslatableMessage(CommonMessages.class, "ServiceLocator.4", "Cannot activate service: {0}", type.getName()).toString());
					LOG.severe(t);
					disable();
				}
			}
			return instance;
		}

		private void disable() {
			unavailable = true;
			instance = null;
			// Removed so that teardown never calls deactivate on a service that did not activate.
			activated.remove(this);
		}

		private static void inject(Object instance) throws IllegalAccessException {
			for (Class<?> type = instance.getClass(); type != null; type = type.getSuperclass()) {
				for (Field field : type.getDeclaredFields()) {
					Reference reference = field.getAnnotation(Reference.class);
					if (reference != null) {
						// A Reference without a type names the field's own type; a null from
						// acquire is stored as it is.
						Class<?> wanted = reference.type() == Void.class ? field.getType() : reference.type();
						field.setAccessible(true);
						// Runs inside the caller's synchronized acquire; the class lock is
						// reentrant, so the nested acquire goes ahead on the same thread.
						field.set(instance, acquire(wanted));
					}
				}
			}
		}

		private final Class<?> type;
		private final Service service;
		private final Collection<Class<?>> provides;
		private Object instance;
		private boolean unavailable;
	}

	private ServiceLocator() {
	}

	private static List<Registration> registrations = Collections.emptyList();

	private static final List<Registration> activated = new ArrayList<Registration>();

	private static final Comparator<Registration> BY_PRIORITY = new Comparator<Registration>() {
		@Override
		public int compare(Registration a, Registration b) {
			// Higher priority sorts first: with priorities 5 and 10, compare(5, 10) is 5, so the
			// priority-10 service comes first.
			return b.service.priority() - a.service.priority();
		}
	};

	private static final String SERVICES = "META-INF/services.list";

	private static final Log LOG = Log.get(ServiceLocator.class);
}
