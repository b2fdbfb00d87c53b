/*
 * Checks how ServiceLocator builds services from a services list. setup writes class names one per
 * line to a temporary file and hands the locator a class loader whose getResources always returns
 * that one file. The tests then acquire services and check three things: ordering by priority, the
 * omission of providers that fail, and the injection of references before activate. They also
 * check deactivation on teardown, which tearDown runs after every test so that no built service
 * carries into the next.
 */
package oracle.dbtools.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import oracle.dbtools.common.service.model.Property;
import oracle.dbtools.common.service.model.Reference;
import oracle.dbtools.common.service.model.Service;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServiceLocatorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		ServiceLocator.teardown();
	}

	@Test
	public void providersComeByPriorityAndUnavailableOnesAreLeftOut() throws IOException {
		// Absent has the highest priority but throws from activate, and the last entry names no
		// class; neither may keep the others from loading.
		setup(Low.class, High.class, Absent.class, Client.class, "no.such.Service");
		List<String> names = new ArrayList<String>();
		for (Shape shape : ServiceLocator.acquireAll(Shape.class)) {
			names.add(shape.getClass().getSimpleName());
		}
		// High, with priority 5, must come before Low, which sets none.
		assertEquals("[High, Low]", names.toString());
		// Both calls return the same instance: the first provider in that order.
		assertSame(ServiceLocator.acquire(High.class), ServiceLocator.acquire(Shape.class));
		assertNull("a type nobody provides", ServiceLocator.acquire(Runnable.class));
		assertNull("provides names Shape only", ServiceLocator.acquire(Absent.class));
	}

	@Test
	public void referencesAreInjectedBeforeActivation() throws IOException {
		setup(Low.class, Client.class);
		Client client = ServiceLocator.acquire(Client.class);
		assertSame(ServiceLocator.acquire(Low.class), client.shape);
		// Set only if shape had already been injected when activate ran.
		assertEquals("red", client.activatedWith);
		assertEquals("red", ServiceProperties.get(client, "colour"));
		ServiceLocator.teardown();
		// teardown called deactivate on the client the test still holds.
		assertEquals("deactivated", client.activatedWith);
	}

	private void setup(Object... services) throws IOException {
		final File list = tmp.newFile("services.list");
		FileOutputStream out = new FileOutputStream(list);
		for (Object service : services) {
			// Class objects are written by binary name, such as ServiceLocatorTest$Low, and
			// strings as given.
			out.write(((service instanceof Class ? ((Class<?>) service).getName() : service) + "\n").getBytes("UTF-8"));
		}
		out.close();
		// Every getResources call, whatever the name, yields just the temporary list, while
		// classes still load through the test's loader as parent.
		ServiceLocator.setup(new ClassLoader(getClass().getClassLoader()) {
			@Override
			public Enumeration<URL> getResources(String name) throws IOException {
				return Collections.enumeration(Collections.singleton(list.toURI().toURL()));
			}
		});
	}

	public interface Shape {
	}

	@Service
	public static class Low implements Shape {
	}

	@Service(priority = 5)
	public static class High implements Shape {
	}

	@Service(provides = Shape.class, priority = 9)
	public static class Absent implements Shape {
		protected void activate(ServiceProperties properties) {
			throw new NotAvailableException(Absent.class);
		}
	}

	@Service(properties = @Property(name = "colour", value = "red"))
	public static class Client {
		@Reference
		Low shape;

		String activatedWith;

		void activate(ServiceProperties properties) {
			// Records null if injection had not yet happened, so the value shows which step came
			// first.
			activatedWith = shape == null ? null : ServiceProperties.get(this, "colour");
		}

		void deactivate(ServiceProperties properties) {
			activatedWith = "deactivated";
		}
	}
}
