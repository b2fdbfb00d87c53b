/*
 * Runs the JDBC layer against a database that is filled by a script, using configurations written
 * through ConfigurationsProvider just as setup writes them. Class-level setup builds the folder,
 * the configurations and the ServiceLocator once, and every test shares the resulting
 * JDBCCallProvider and pools. Tests cover binding and querying inside transactions, reading blobs,
 * returning pooled connections, concurrent pool creation and refused configurations.
 */
package oracle.dbtools.common.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.common.config.ConfigurationsBuilder;
import oracle.dbtools.common.config.ConfigurationsProvider;
import oracle.dbtools.common.config.db.DatabaseConfig;
import oracle.dbtools.common.config.file.ConfigurationFolder;
import oracle.dbtools.common.query.ResultRow;
import oracle.dbtools.common.service.ServiceLocator;
import oracle.dbtools.common.stmt.StatementBuilder;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Passwords;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The JDBC layer on the stand-in database, with configurations as setup writes them.
 */
public class JDBCCallProviderTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static JDBCCallProvider jdbc;

	@BeforeClass
	public static void setUp() throws IOException {
		File script = tmp.newFile("init.sql");
		FileOutputStream out = new FileOutputStream(script);
		out.write(("create table emp (id number primary key, name varchar2(30));\ninsert into emp values (1, 'KING');\n"
				+ "create table pics (id number, pic blob);\ninsert into pics values (1, hextoraw('FF00C328'));\n").getBytes("UTF-8"));
		out.close();
		// The script's path is published through the stub.db.init system property before any
		// connection is made; the emp and pics rows it creates are the data read below.
		System.setProperty("stub.db.init", script.getPath());
		ConfigurationFolder.INSTANCE.setup("security", tmp.getRoot().getPath());
		ConfigurationsProvider.INSTANCE.setup();
		// apex and twins add only a user name, so host, port, service and password come from
		// defaults. nohost blanks the host, overriding the default.
		ConfigurationsProvider.INSTANCE.update(ConfigurationsBuilder.builder()
				.configuration("defaults", "db.hostname", "localhost", "db.port", "1521", "db.servicename", "callprovidertest", "db.password", "@" + Passwords.goingOut("tiger"))
				.configuration("apex", "db.username", "SCOTT")
				.configuration("twins", "db.username", "SCOTT")
				.configuration("nohost", "db.hostname", "", "db.username", "SCOTT"));
		// Must follow the configuration setup, because the provider it locates builds pools from
		// those configurations.
		ServiceLocator.setup(JDBCCallProviderTest.class.getClassLoader());
		jdbc = ServiceLocator.acquire(JDBCCallProvider.class);
	}

	@AfterClass
	public static void tearDown() {
		ServiceLocator.teardown();
		ConfigurationsProvider.INSTANCE.teardown();
		ConfigurationFolder.INSTANCE.teardown();
		// Clearing the property keeps the script from reaching tests in other classes.
		System.clearProperty("stub.db.init");
	}

	@Test
	public void aCallAndAQueryRunInTheirTransactions() throws Exception {
		JDBCTransaction txn = jdbc.transaction(jdbc.principal(null));
		JDBCCall insert = jdbc.call(txn, StatementBuilder.call().append("insert into emp (id, name) values (:id, :name)")
				.parameter("id", Integer.class, oracle.dbtools.common.stmt.ParameterAccess.IN).parameter("name").build());
		Map<String, Object> values = new HashMap<String, Object>();
		// The key "ID" is upper case while the parameter is "id", and the string "2" is bound to
		// an Integer parameter; the insert must accept both.
		values.put("ID", "2");
		values.put("name", "SMITH");
		insert.bind(values);
		insert.execute();
		// Closing commits, and the later query's SMITH row shows that the insert became visible to
		// another transaction.
		Closeables.close(insert, txn);

		txn = jdbc.transaction(jdbc.principal("apex"));
		// ":not_a_bind" sits inside a SQL line comment, so it must not be treated as a parameter;
		// only skip is bound.
		JDBCQuery query = jdbc.query(txn, StatementBuilder.query().append("select id, name from emp where name <> :skip -- :not_a_bind\norder by id").parameter("skip").build(), true);
		Map<String, Object> skip = new HashMap<String, Object>();
		skip.put("skip", "nobody");
		query.bind(skip);
		// Rows come back ordered by id, KING (1) and then SMITH (2); column indexes start at 1.
		Iterator<ResultRow> rows = query.execute();
		ResultRow king = rows.next();
		assertEquals("name", king.name(2));
		assertEquals("KING", king.get(2));
		assertEquals("SMITH", rows.next().get(2));
		assertFalse(rows.hasNext());
		Closeables.close(query, txn);

		txn = jdbc.transaction(jdbc.principal("apex"));
		query = jdbc.query(txn, StatementBuilder.query().append("select pic from pics").build(), true);
		java.io.ByteArrayOutputStream pic = new java.io.ByteArrayOutputStream();
		// A blob column is returned as an InputStream, which is drained into memory.
		oracle.dbtools.common.util.StreamCopy.drain((java.io.InputStream) query.execute().next().get(1), pic);
		// Arrays.toString prints signed bytes, so any byte above 0x7F appears as a negative
		// number.
		assertEquals("the bytes of a blob stay as they are", "[-1, 0, -61, 40]", java.util.Arrays.toString(pic.toByteArray()));
		Closeables.close(query, txn);
	}

	@Test
	public void closedConnectionsGoBackToThePool() throws Exception {
		for (int i = 0; i < 12; i++) {
			Connection conn = DatabaseConfig.getConnection("apex");
			// isValid waits at most one second on each connection.
			assertTrue(conn.isValid(1));
			Closeables.close(conn);
		}
	}

	@Test
	public void threadsAskingForANewPoolTogetherShareIt() throws Exception {
		// The latch holds all six threads until countDown, so they ask for the unused twins pool
		// at the same moment.
		final java.util.concurrent.CountDownLatch start = new java.util.concurrent.CountDownLatch(1);
		java.util.List<java.util.concurrent.Future<Boolean>> answers = new java.util.ArrayList<java.util.concurrent.Future<Boolean>>();
		java.util.concurrent.ExecutorService threads = java.util.concurrent.Executors.newFixedThreadPool(6);
		for (int i = 0; i < 6; i++) {
			answers.add(threads.submit(new java.util.concurrent.Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					start.await();
					Connection conn = DatabaseConfig.getConnection("twins");
					try {
						return conn.isValid(1);
					} finally {
						Closeables.close(conn);
					}
				}
			}));
		}
		start.countDown();
		for (java.util.concurrent.Future<Boolean> answer : answers) {
			// get rethrows any failure from a thread as an ExecutionException, which fails the
			// test.
			assertTrue(answer.get());
		}
		threads.shutdown();
	}

	@Test
	public void aConfigurationWithoutItsHostIsRefused() {
		try {
			// The blank hostname in nohost hides the default and is reported as missing, giving
			// BAD_CONFIGURATION.
			DatabaseConfig.getConnection("nohost");
			fail();
		} catch (ConnectionPoolException e) {
			assertEquals(ConnectionPoolException.Error.BAD_CONFIGURATION, e.error());
			assertTrue(e.getMessage(), e.getMessage().contains("The setting db.hostname is missing"));
		}
		try {
			// A name with no configuration at all gives DOES_NOT_EXIST instead.
			DatabaseConfig.getConnection("missing");
			fail();
		} catch (ConnectionPoolException e) {
			assertEquals(ConnectionPoolException.Error.DOES_NOT_EXIST, e.error());
		}
	}
}
