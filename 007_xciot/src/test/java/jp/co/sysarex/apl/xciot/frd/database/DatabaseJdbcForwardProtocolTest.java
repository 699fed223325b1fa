/*
 * Drives DatabaseJdbcForwardProtocol the way a forward run would. write puts a JSON transfer file
 * into a JUnit temporary folder, getForwardProcessData reads it for the data item, and dbProcess
 * writes it into table T of a private in-memory H2 database. The column mapping makes ID the
 * update key and GRP the delete key. rows reads the table back as ID-sorted ID|NAME|VAL|GRP
 * strings, so each step checks the whole table after one connectType.
 */
package jp.co.sysarex.apl.xciot.frd.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jp.co.sysarex.config.forward.ForwardConfig;
import jp.co.sysarex.config.forward.ForwardDataConfig;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolException;

/**
 * The three write modes of the database forward against an in-memory H2 database: upsert (by
 * the update key: insert, then update), diff (rows of the records' delete key removed first) and
 * all (every row removed first); and the SQL timeout the write needs.
 */
class DatabaseJdbcForwardProtocolTest {

	/**
	 * JUnit creates this folder for the test and removes it afterwards, so the transfer files need
	 * no cleanup.
	 */
	@TempDir
	Path dir;

	@Test
	void upsertDiffAndAll() throws Exception {
		String url = "jdbc:h2:mem:dbf" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1";
		try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement()) {
			st.execute("CREATE TABLE T (ID INT PRIMARY KEY, NAME VARCHAR(20), VAL DECIMAL(10,2), GRP VARCHAR(10))");
		}
		ForwardConfig config = new ForwardConfig();
		config.setConfigUCd("frd");
		config.setConfig("jdbcDriver", "org.h2.Driver");
		config.setConfig("jdbcConnectUrl", url);
		DatabaseJdbcForwardProtocol protocol = new DatabaseJdbcForwardProtocol();
		protocol.reload(config);
		protocol.connect();
		ForwardDataConfig data = new ForwardDataConfig();
		data.setDataName("rows");
		data.setConfig("forwardTableName", "T");
		data.setConfig("columnMappingJson", "[{\"cn\":\"ID\",\"typ\":\"num\",\"src\":\"id\",\"srcTyp\":\"0\",\"priKey\":\"key\"},"
				+ "{\"cn\":\"NAME\",\"typ\":\"str\",\"src\":\"name\",\"srcTyp\":\"0\"},"
				+ "{\"cn\":\"VAL\",\"typ\":\"num\",\"src\":\"val\",\"srcTyp\":\"0\"},"
				+ "{\"cn\":\"GRP\",\"typ\":\"str\",\"src\":\"grp\",\"srcTyp\":\"0\",\"delKey\":\"key\"}]");
		try {
			// the SQL timeout is required by the write
			ForwardProtocolException ex = null;
			try {
				write(protocol, data, "{\"id\":1,\"name\":\"a\",\"val\":1.5,\"grp\":\"x\"}");
			} catch (ForwardProtocolException e) {
				ex = e;
			}
			// No connectTimeout is set yet, so this first write must fail with error code
			// EJDBC-999; the timeout set next lets the later writes run.
			assertTrue(ex != null && "EJDBC-999".equals(ex.getErrorCode()), String.valueOf(ex));
			data.setConfig("connectTimeout", "5");

			// upsert: new keys are inserted, a known key is updated
			data.setConfig("connectType", "upsert");
			write(protocol, data, "{\"id\":1,\"name\":\"a\",\"val\":1.5,\"grp\":\"x\"}", "{\"id\":2,\"name\":\"b\",\"val\":2.5,\"grp\":\"x\"}");
			assertEquals(List.of("1|a|1.50|x", "2|b|2.50|x"), rows(url));
			// ID 1 already exists, so this write updates it; VAL 10 reads back as 10.00 because
			// the column is DECIMAL(10,2).
			write(protocol, data, "{\"id\":1,\"name\":\"a2\",\"val\":10,\"grp\":\"x\"}");
			assertEquals(List.of("1|a2|10.00|x", "2|b|2.50|x"), rows(url));

			// diff: the rows with the records' delete key (GRP = x) go first
			try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement()) {
				// Row 3 goes in with GRP y, outside the delete key of the record written next.
				st.execute("INSERT INTO T VALUES (3, 'c', 3.5, 'y')");
			}
			data.setConfig("connectType", "diff");
			write(protocol, data, "{\"id\":4,\"name\":\"d\",\"val\":4,\"grp\":\"x\"}");
			// Rows 1 and 2 had GRP x, the delete key of the written record, so diff removed them;
			// row 3 with GRP y stays and row 4 is added.
			assertEquals(List.of("3|c|3.50|y", "4|d|4.00|x"), rows(url));

			// all: every row goes first
			data.setConfig("connectType", "all");
			write(protocol, data, "{\"id\":5,\"name\":\"e\",\"val\":5,\"grp\":\"z\"}");
			// all removed rows 3 and 4, whatever their GRP, before row 5 was inserted.
			assertEquals(List.of("5|e|5.00|z"), rows(url));
		} finally {
			protocol.close();
		}
	}

	/** one transfer file of the bound device's records, written by the forward */
	void write(DatabaseJdbcForwardProtocol protocol, ForwardDataConfig data, String... records) throws Exception {
		// A random name gives each call its own file in the temporary folder.
		File file = dir.resolve(UUID.randomUUID() + ".json").toFile();
		// The file is a JSON array with one element of type "record", whose value holds the
		// records list.
		Files.writeString(file.toPath(), "[{\"t\":\"record\",\"v\":{\"records\":[" + String.join(",", records) + "]}}]", StandardCharsets.UTF_8);
		// ExFrowardProcessDataUpdate is an inner class of the protocol, so it is created through
		// this protocol instance.
		protocol.dbProcess(data, protocol.getForwardProcessData(file, data, protocol.new ExFrowardProcessDataUpdate()));
	}

	/**
	 * Reads over a fresh connection, ordered by ID; toPlainString keeps decimals such as 1.50 out
	 * of exponent notation.
	 */
	static List<String> rows(String url) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("SELECT ID, NAME, VAL, GRP FROM T ORDER BY ID")) {
			while (rs.next()) rows.add(rs.getInt(1) + "|" + rs.getString(2) + "|" + rs.getBigDecimal(3).toPlainString() + "|" + rs.getString(4));
		}
		return rows;
	}
}
