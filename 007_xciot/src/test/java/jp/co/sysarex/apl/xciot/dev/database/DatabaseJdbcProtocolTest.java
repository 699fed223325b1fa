/*
 * Tests the JDBC read protocol of a device against throwaway in-memory H2 databases. Each test
 * builds its table over its own connection, then connects a DatabaseJdbcProtocol through connect
 * and reads through it. Results come back as a map whose "records" list ids reduces to the ID
 * column, so each assertion compares plain lists of integers.
 */
package jp.co.sysarex.apl.xciot.dev.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceValueConfig;
import jp.co.sysarex.process.device.protocol.ProtocolReadParams;
import jp.co.sysarex.process.device.protocol.ProtocolWarnException;

/**
 * The data item's SQL against an in-memory H2 database: {:NAME} parameters bound by name
 * (any case), lines starting with "*" used only when their parameters have values, the previous
 * result carried over as parameters, and the database's error for a bad SQL.
 */
class DatabaseJdbcProtocolTest {

	@Test
	void parametersConditionalLinesAndCarryOver() throws Exception {
		// A random database name keeps the two tests apart. DB_CLOSE_DELAY=-1 keeps the in-memory
		// database alive after this setup connection closes, so the protocol's own connection
		// still finds table T.
		String url = "jdbc:h2:mem:dbd" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1";
		try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement()) {
			st.execute("CREATE TABLE T (ID INT PRIMARY KEY, NAME VARCHAR(20), VAL DECIMAL(10,2))");
			st.execute("INSERT INTO T VALUES (1, 'a', 1.5), (2, 'b', 2.5), (3, 'c', 3.5)");
		}
		DatabaseJdbcProtocol protocol = connect(url);
		try {
			DeviceValueConfig value = new DeviceValueConfig();
			value.setValueName("rows");
			// The SQL mixes CRLF and LF line ends, puts spaces inside the braces of the name
			// parameter and starts its conditional line with "*"; the reads below expect all three
			// to be handled.
			value.setConfig("jdbcSql", "SELECT ID, NAME, VAL FROM T\r\nWHERE ID >= {:minId}\n*AND NAME = {: name }\nORDER BY ID");

			// the conditional line is left out while "name" has no value; minId binds in any case
			assertEquals(List.of(2, 3), ids(protocol.read(value, params(Map.of("MINID", 2)))));
			// with a value it is used
			assertEquals(List.of(3), ids(protocol.read(value, params(Map.of("minid", 1, "Name", "c")))));
			// no parameters at all: every parameter is NULL (ID >= NULL matches nothing)
			assertEquals(List.of(), ids(protocol.read(value, null)));

			// carry-over: the previous result is the parameter set (screen parameters are ignored)
			value.setConfig("useCarryOver", "1");
			HashMap<String, Object> prev = new HashMap<String, Object>();
			prev.put("MINID", 3);
			value.setValue("prevResultJson", prev);
			// The previous result holds MINID 3 while the screen sends minId 1, so only ID 3
			// coming back shows that the carried-over value won.
			assertEquals(List.of(3), ids(protocol.read(value, params(Map.of("minId", 1)))));

			// a bad SQL gives the database's error
			value.setConfig("jdbcSql", "SELECT NO_SUCH_COLUMN FROM T");
			ProtocolWarnException ex = null;
			try {
				protocol.read(value, null);
			} catch (ProtocolWarnException e) {
				ex = e;
			}
			// String.valueOf(ex) is the failure message, so a failed assertion shows the caught
			// exception, or "null" when nothing was thrown.
			assertTrue(ex != null && ex.getMessage().contains("NO_SUCH_COLUMN"), String.valueOf(ex));
		} finally {
			protocol.close();
		}
	}

	@Test
	void eachReadSeesRowsAddedSinceTheLastOne() throws Exception {
		// a database that keeps one snapshot per transaction, as MariaDB does by default
		String url = "jdbc:h2:mem:dbd" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1;INIT=SET SESSION CHARACTERISTICS AS TRANSACTION ISOLATION LEVEL REPEATABLE READ";
		// This connection stays open for the whole test, because its autocommitted insert below is
		// the change that the protocol's second read must see.
		try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement()) {
			st.execute("CREATE TABLE T (ID INT PRIMARY KEY)");
			st.execute("INSERT INTO T VALUES (1)");
			DatabaseJdbcProtocol protocol = connect(url);
			try {
				DeviceValueConfig value = new DeviceValueConfig();
				value.setValueName("rows");
				value.setConfig("jdbcSql", "SELECT ID FROM T ORDER BY ID");
				assertEquals(List.of(1), ids(protocol.read(value, null)));
				st.execute("INSERT INTO T VALUES (2)");
				// Getting 2 back here shows the protocol does not keep reading from the snapshot
				// of its first transaction.
				assertEquals(List.of(1, 2), ids(protocol.read(value, null)));
			} finally {
				protocol.close();
			}
		}
	}

	/** the protocol of a device with the H2 driver and that URL, connected */
	static DatabaseJdbcProtocol connect(String url) throws Exception {
		DeviceConfig config = new DeviceConfig();
		config.setConfigUCd("dev");
		config.setConfig("jdbcDriver", "org.h2.Driver");
		config.setConfig("jdbcConnectUrl", url);
		DatabaseJdbcProtocol protocol = new DatabaseJdbcProtocol();
		// reload takes the device configuration before connect opens the connection; the driver
		// class and URL are the only settings this test gives.
		protocol.reload(config);
		protocol.connect();
		return protocol;
	}

	static ProtocolReadParams params(Map<String, Object> sqlParams) {
		ProtocolReadParams params = new ProtocolReadParams();
		// The map is copied into a HashMap, since Map.of gives an immutable map. Keys keep the
		// case the caller wrote, as the case-insensitive name checks need.
		params.put("sqlParams", new HashMap<String, Object>(sqlParams));
		params.put("isTest", true);
		return params;
	}

	@SuppressWarnings("unchecked")
	static List<Integer> ids(Object result) {
		List<Integer> ids = new ArrayList<Integer>();
		// Assumes the result is a map with a "records" list of row maps. Each ID is read as a
		// Number, so any numeric type the driver returns passes; any other shape fails with a
		// ClassCastException.
		for (Map<String, Object> rec : (List<Map<String, Object>>) ((Map<String, Object>) result).get("records")) {
			ids.add(((Number) rec.get("ID")).intValue());
		}
		return ids;
	}
}
