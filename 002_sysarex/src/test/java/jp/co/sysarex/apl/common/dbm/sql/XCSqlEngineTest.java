package jp.co.sysarex.apl.common.dbm.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jp.co.sysarex.apl.cmd.XCDatabaseFileSystem;
import jp.co.sysarex.apl.common.dbm.XCDataJsonStore;
import jp.co.sysarex.apl.common.dbm.XCDataJsonStore.XCDataJsonStoreConfig;
import jp.co.sysarex.apl.common.dbm.XCDataStoreManager;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlStatementElement;
import jp.co.sysarex.apl.common.dbm.sql.visitor.XCSqlStatementVisitor;
import jp.co.sysarex.common.XCAppManager;

import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.statement.Statement;

/**
 * The SQL engine (JSqlParser -> XCSql element tree -> XCSqlMVMapDataStore) over a small H2 MVStore
 * written here with XCDataJsonStore, in the layout a device data item has: k (key), t (epoch ms),
 * v (the read values). The store is bound to xcc('dev1','val1') through the debug file map.
 */
class XCSqlEngineTest {

	/** 2026-06-15 12:00:00 UTC (the same date in every time zone within 12 hours) */
	static final long T0 = 1781524800000L;

	@TempDir
	static Path dir;

	@BeforeAll
	static void writeStore() throws Exception {
		// an empty device setting folder: no device is known by name
		System.setProperty("xciot.path.device", Files.createDirectories(dir.resolve("device")).toString());
		XCAppManager.init(dir.toString(), "xcent");
		XCDataStoreManager.init();
		File file = dir.resolve("val1.dat").toFile();
		XCDatabaseFileSystem.setDebugDBFile("dev1.val1", file);

		XCDataJsonStore store = new XCDataJsonStore(file, false);
		XCDataJsonStoreConfig config = new XCDataJsonStoreConfig();
		config.setIndexFieldName("idx01", "k");
		config.setIndexFieldName("idx02", "t");
		store.open(config, 0);
		// 10 rows: name ITEM01..ITEM10, grp A/B/C by i%3, value i*10, memo only on even rows,
		// one row per minute from T0
		String[] grp = { "C", "A", "B" };
		for (int i = 1; i <= 10; i++) {
			LinkedHashMap<String, Object> v = new LinkedHashMap<>();
			v.put("name", String.format("ITEM%02d", i));
			v.put("grp", grp[i % 3]);
			v.put("value", new BigDecimal(i * 10));
			if (i % 2 == 0) {
				v.put("memo", "m" + i);
			}
			LinkedHashMap<String, Object> rec = new LinkedHashMap<>();
			rec.put("k", new BigDecimal(i));
			rec.put("v", v);
			rec.put("t", new BigDecimal(T0 + (i - 1) * 60000L));
			store.writeData(new BigDecimal(i), rec);
		}
		store.commit();
		store.close();
	}

	@AfterAll
	static void clear() {
		System.clearProperty("xciot.path.device");
	}

	/** runs one select, as the tag and data screens do */
	static List<XCSqlDataRecord> sql(String sql) throws Exception {
		try (Reader reader = new StringReader(sql)) {
			Statement statement = new CCJSqlParserManager().parse(reader);
			XCSqlStatementElement element = new XCSqlStatementElement();
			statement.accept(new XCSqlStatementVisitor(element));
			Object result = element.execute(new XCSqlExecuteParams());
			List<XCSqlDataRecord> list = new ArrayList<>();
			for (XCSqlDataStore ds = (XCSqlDataStore) result; ds.hasNext();) {
				list.add(ds.next());
			}
			return list;
		}
	}

	/** one column of the result, as strings (numbers in plain form) */
	static List<String> col(List<XCSqlDataRecord> rows, String name) {
		List<String> list = new ArrayList<>();
		for (XCSqlDataRecord rec : rows) {
			Object o = rec.get(name);
			list.add(o instanceof BigDecimal ? ((BigDecimal) o).stripTrailingZeros().toPlainString() : String.valueOf(o));
		}
		return list;
	}

	static List<String> names(String where) throws Exception {
		return col(sql("select v['name'] as n from xcc('dev1','val1') where " + where + " order by k"), "n");
	}

	@Test
	void selectColumnsAndWhereOperators() throws Exception {
		// select * gives the stored columns k, v, t of every row
		List<XCSqlDataRecord> all = sql("select * from xcc('dev1','val1')");
		assertEquals(10, all.size());
		assertTrue(all.get(0).keySet().containsAll(Arrays.asList("k", "v", "t")), all.get(0).toString());

		// named fields of v, an alias of the table, arithmetic
		List<XCSqlDataRecord> rows = sql("select s.k as k, s.v['name'] as n, s.v['value'] * 2 as d from xcc('dev1','val1') as s where s.k = 3");
		assertEquals(1, rows.size());
		assertEquals("ITEM03", rows.get(0).get("n"));
		assertEquals(Arrays.asList("60"), col(rows, "d"));

		// two tables after a comma, paired by the where clause
		rows = sql("select a.k as ak, b.v['name'] as bn from xcc('dev1','val1') as a, xcc('dev1','val1') as b where a.k = b.k and a.k < 3 order by a.k");
		assertEquals(Arrays.asList("1", "2"), col(rows, "ak"));
		assertEquals(Arrays.asList("ITEM01", "ITEM02"), col(rows, "bn"));

		// comparison operators on numbers, strings and the indexed key, with and / or
		assertEquals(Arrays.asList("ITEM08", "ITEM09", "ITEM10"), names("v['value'] > 70"));
		assertEquals(Arrays.asList("ITEM01", "ITEM02"), names("v['value'] <= 20"));
		assertEquals(Arrays.asList("ITEM05"), names("v['name'] = 'ITEM05'"));
		assertEquals(9, names("v['name'] <> 'ITEM05'").size());
		assertEquals(Arrays.asList("ITEM04", "ITEM05", "ITEM06"), names("k >= 4 and k < 7"));
		assertEquals(Arrays.asList("ITEM01", "ITEM10"), names("k = 1 or k = 10"));
		assertEquals(Arrays.asList("ITEM02", "ITEM03"), names("t > " + T0 + " and t <= " + (T0 + 120000L)));
		// nothing matches: no rows
		assertEquals(0, names("v['value'] > 1000").size());
	}

	@Test
	void likeInBetweenIsNull() throws Exception {
		assertEquals(Arrays.asList("ITEM10"), names("v['name'] like '%10'"));
		assertEquals(Arrays.asList("ITEM01", "ITEM02"), names("v['name'] like 'ITEM0_' and k < 3"));
		assertEquals(9, names("v['name'] like 'ITEM0%'").size());
		assertEquals(Arrays.asList("ITEM02", "ITEM07"), names("v['name'] in ('ITEM02', 'ITEM07', 'nothing')"));
		assertEquals(Arrays.asList("ITEM03", "ITEM04"), names("k in (3, 4)"));
		// not like and not in give the other rows
		assertEquals(Arrays.asList("ITEM10"), names("v['name'] not like 'ITEM0%'"));
		assertEquals(Arrays.asList("ITEM01", "ITEM02"), names("k not in (3, 4, 5, 6, 7, 8, 9, 10)"));
		// between is refused by the engine with its own message
		Exception ex = assertThrows(Exception.class, () -> names("v['value'] between 30 and 50"));
		assertEquals("BETWEENは未対応です。", ex.getMessage());
		assertEquals(Arrays.asList("ITEM01", "ITEM03", "ITEM05", "ITEM07", "ITEM09"), names("v['memo'] is null"));
		assertEquals(Arrays.asList("ITEM02", "ITEM04", "ITEM06", "ITEM08", "ITEM10"), names("v['memo'] is not null"));
	}

	@Test
	void orderLimitOffset() throws Exception {
		assertEquals(Arrays.asList("10", "9", "8"),
				col(sql("select k from xcc('dev1','val1') order by t desc limit 3"), "k"));
		assertEquals(Arrays.asList("ITEM04", "ITEM05"),
				col(sql("select v['name'] as n from xcc('dev1','val1') order by k limit 2 offset 3"), "n"));
		// order by a non-indexed field, then by the key
		assertEquals(Arrays.asList("1", "4", "7", "10", "2", "5", "8", "3", "6", "9"),
				col(sql("select k from xcc('dev1','val1') order by v['grp'], k"), "k"));
		// the newest row, as the tag screen samples it
		assertEquals(Arrays.asList("ITEM10"),
				col(sql("select v['name'] as n from xcc('dev1','val1') as tbl order by t desc limit 1"), "n"));
		// an offset past the end gives no rows
		assertEquals(0, sql("select k from xcc('dev1','val1') order by k limit 5 offset 20").size());
		// limit and offset count the rows that match an or condition
		assertEquals(Arrays.asList("10"), col(sql("select k from xcc('dev1','val1') where k = 1 or k = 10 order by k limit 1 offset 1"), "k"));
		// rows with null in the first key are ordered by the next one
		assertEquals(Arrays.asList("9", "7", "5", "3", "1", "10", "2", "4", "6", "8"),
				col(sql("select k from xcc('dev1','val1') order by v['memo'], k desc"), "k"));
	}

	@Test
	void groupByAggregatesAndFunctions() throws Exception {
		List<XCSqlDataRecord> rows = sql("select v['grp'] as g, count(k) as c, sum(v['value']) as s, min(v['value']) as mn,"
				+ " max(v['value']) as mx from xcc('dev1','val1') group by v['grp'] order by v['grp']");
		assertEquals(Arrays.asList("A", "B", "C"), col(rows, "g"));
		assertEquals(Arrays.asList("4", "3", "3"), col(rows, "c"));
		assertEquals(Arrays.asList("220", "150", "180"), col(rows, "s"));
		assertEquals(Arrays.asList("10", "20", "30"), col(rows, "mn"));
		assertEquals(Arrays.asList("100", "80", "90"), col(rows, "mx"));

		// a distinct count counts a value once, also when it repeats in the last row
		assertEquals(Arrays.asList("3"), col(sql("select count(distinct v['grp']) as c from xcc('dev1','val1')"), "c"));

		// aggregates over the whole table, and having
		assertEquals(Arrays.asList("550"), col(sql("select sum(v['value']) as s from xcc('dev1','val1')"), "s"));
		assertEquals(Arrays.asList("A"),
				col(sql("select v['grp'] as g from xcc('dev1','val1') group by v['grp'] having sum(v['value']) > 200"), "g"));

		// functions: int(), grouping by a computed value, date parts of t
		assertEquals(Arrays.asList("0", "1", "2"),
				col(sql("select int(k/4) as q from xcc('dev1','val1') group by int(k/4) order by int(k/4)"), "q"));
		List<XCSqlDataRecord> d = sql("select dateYear(t) as y, dateMonth(t) as m, dateDay(t) as dd, dateMin(t) as mi"
				+ " from xcc('dev1','val1') where k = 4");
		assertEquals(1, d.size(), d.toString());
		assertEquals(Arrays.asList("2026"), col(d, "y"));
		assertEquals(Arrays.asList("6"), col(d, "m"));
		assertEquals(Arrays.asList("15"), col(d, "dd"));
		assertEquals(Arrays.asList("3"), col(d, "mi"));
	}

	@Test
	void errors() {
		// a syntax error and an unknown table give exceptions with a message
		Exception ex = assertThrows(Exception.class, () -> sql("select from where"));
		assertTrue(ex.getMessage() != null);
		ex = assertThrows(Exception.class, () -> sql("select * from xcc('nodev','noval')"));
		assertTrue(ex.getMessage() != null && ex.getMessage().contains("nodev"), ex.getMessage());
	}
}
