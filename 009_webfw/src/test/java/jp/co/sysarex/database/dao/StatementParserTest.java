/*
 * Checks how SQLStringBuffer and StatementParser turn "{:NAME}" markers into JDBC "?" placeholders
 * and then bind values by position through a recording PreparedStatement proxy. Parameter names
 * match regardless of case, and lines added with addIf survive only when their parameters have
 * values.
 */
package jp.co.sysarex.database.dao;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * {:NAME} placeholders become "?" bound by name (case-insensitive, missing -> NULL);
 * addIf lines are kept only when all their parameters have values.
 */
public class StatementParserTest {

	@Test
	void placeholdersBindByNameAndAddIfDropsLinesWithoutValues() throws Exception {
		SQLStringBuffer sql = new SQLStringBuffer();
		// "{:a}" is lower case but binds to the "A" parameter set below.
		sql.add("SELECT * FROM T WHERE A = {:a}\r\n");
		sql.addIf("AND B = jsonb({:B})\r\n");
		// C is set to null, so this addIf line is dropped. "b" in lower case still satisfies the
		// "{:B}" line above.
		sql.addIf("AND C = {:C}\r\n");
		sql.add("OR D = {:D} OR E = {:A}\r\n");

		StatementParameters p = new StatementParameters();
		p.setBigDecimal("A", new BigDecimal("1.5"));
		p.setString("b", "x");
		p.setString("C", null);

		StatementParser parser = new StatementParser(sql, p);
		// Three lines survive, and their line endings are kept. D has no value but stays, because
		// it was added with add and not addIf.
		assertEquals("SELECT * FROM T WHERE A = ?\r\nAND B = jsonb(?)\r\nOR D = ? OR E = ?\r\n", parser.getSql());
		// There are four slots, since A is used at both position 1 and position 4.
		assertEquals(4, parser.getStatementMaps().length);
		// With no values given, the addIf lines fall away, leaving the names upper-cased and
		// listed once each in order of first use.
		assertArrayEquals(new String[] { "A", "D" }, sql.getParam(new StatementParameters()));

		List<String> calls = new ArrayList<String>();
		PreparedStatement ps = (PreparedStatement) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { PreparedStatement.class },
				(proxy, method, args) -> {
					// Records the setter name, the position and the value for each call. Returning
					// null is enough because the PreparedStatement setters return void.
					calls.add(method.getName() + ":" + args[0] + ":" + args[1]);
					return null;
				});
		parser.setParameters(ps, p);
		// The missing D is bound at position 3 with setNull and Types.NULL, and A's value is
		// reused at position 4.
		assertEquals(List.of("setBigDecimal:1:1.5", "setString:2:x", "setNull:3:" + Types.NULL, "setBigDecimal:4:1.5"), calls);
	}
}
