/*
 * Starts a WebStorageServer holding one device with two channels and two records ten minutes
 * apart, and points an OndotoriWebStorageProtocol at it through a DeviceConfig. The tests then
 * check four things: how read turns the records into rows, how databaseSyncType with maxTime or
 * maxId filters them, the keys getWriteObject builds, and the error connect raises for a wrong API
 * key. Each test gets a fresh server from start, and stop closes it afterwards, so no records or
 * state carry over between tests.
 */
package jp.co.sysarex.apl.xciot.dev.ondotori;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceValueConfig;
import jp.co.sysarex.process.ValueBaseRecord;
import jp.co.sysarex.process.ValueInsertRecord;
import jp.co.sysarex.process.device.protocol.ProtocolException;
import jp.co.sysarex.stubs.ondotori.webstorage.WebStorageServer;

/**
 * OndotoriWebStorageProtocol against the stand-in API: the latest-data records converted into
 * rows (time in ms, data id, channel values, names and units), the rows after the last stored
 * time or data id, the store keys, and the API's error message for a wrong API key.
 */
class OndotoriWebStorageProtocolTest {

	/**
	 * The server in start is built with this key, so protocol(KEY) connects, while protocol with
	 * an altered key is refused in wrongApiKeyGivesApiMessage.
	 */
	private static final String KEY = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHI";

	private WebStorageServer api;

	@BeforeEach
	void start() throws Exception {
		api = new WebStorageServer(0, KEY, "user1", "pass1");
		// Record times are given in seconds with data ids 101 and 102 and channel values as text;
		// the assertions expect read to turn 1700000600 s into 1700000600000 ms and "-0.5" into a
		// BigDecimal.
		api.device("52C10001", "TR-72nw", "room").channel("温度", "°C").channel("湿度", "%")
				.addRecord(1700000000L, 101, "21.3", "40")
				.addRecord(1700000600L, 102, "-0.5", "41.5");
	}

	@AfterEach
	void stop() {
		api.close();
	}

	private OndotoriWebStorageProtocol protocol(String apiKey) throws Exception {
		DeviceConfig cfg = new DeviceConfig();
		cfg.setConfig("serverUrl", api.getUrl() + "/");
		cfg.setConfig("apiKey", apiKey);
		cfg.setConfig("userCd", "user1");
		cfg.setConfig("password", "pass1");
		cfg.setConfig("connectTimeout", "3000");
		OndotoriWebStorageProtocol p = new OndotoriWebStorageProtocol();
		// In these tests the settings reach the protocol only through this reload call, so it must
		// run before connect or read.
		p.reload(cfg);
		return p;
	}

	/**
	 * The value name and remoteSerial match the device added in start. The sync type is the only
	 * thing the tests vary: "2" filters on maxTime, "3" on maxId, and "1" takes every record.
	 */
	private static DeviceValueConfig value(String syncType) {
		DeviceValueConfig v = new DeviceValueConfig();
		v.setValueName("room");
		v.setConfig("deviceModelType", "1");
		v.setConfig("remoteSerial", "52C10001");
		v.setConfig("databaseType", "1");
		v.setConfig("databaseSyncType", syncType);
		return v;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> records(Object result) {
		// read returns a Map whose "records" entry is the list of row maps; the casts are
		// unchecked, so a different shape fails here with a ClassCastException.
		return (List<Map<String, Object>>) ((Map<String, Object>) result).get("records");
	}

	@Test
	void recordsConverted() throws Exception {
		OndotoriWebStorageProtocol p = protocol(KEY);
		p.connect();
		assertTrue(p.isConnect());
		DeviceValueConfig v = value("2");
		Object result = p.read(v, null);
		@SuppressWarnings("unchecked")
		Map<String, Object> columns = (Map<String, Object>) ((Map<String, Object>) result).get("columns");
		// Comparing keySet().toString() checks the column order too, so the columns map must keep
		// insertion order; the channel columns repeat per channel, numbered from 1.
		assertEquals("[time, dataid, serial, model, name, ch1, chName1, chUnit1, ch2, chName2, chUnit2]", columns.keySet().toString());
		List<Map<String, Object>> rows = records(result);
		assertEquals(2, rows.size());
		// Index 1 is the second record added in start, so the rows keep the order in which the
		// server returns them.
		Map<String, Object> r = rows.get(1);
		assertEquals(1700000600000L, r.get("time"));
		assertEquals(102L, r.get("dataid"));
		assertEquals("52C10001", r.get("serial"));
		assertEquals("TR-72nw", r.get("model"));
		assertEquals("room", r.get("name"));
		assertEquals(new BigDecimal("-0.5"), r.get("ch1"));
		assertEquals("温度", r.get("chName1"));
		assertEquals("°C", r.get("chUnit1"));
		assertEquals(new BigDecimal("41.5"), r.get("ch2"));
		assertEquals("%", r.get("chUnit2"));

		// stored under time(ms) x 1000, with "t" = the record time
		ValueBaseRecord[] w = p.getWriteObject(v, result, null);
		assertEquals(2, w.length);
		// The key is the time in ms times 1000: 1700000600000 x 1000 = 1700000600000000.
		assertEquals(new BigDecimal("1700000600000000"), ((ValueInsertRecord) w[1]).getKey());
		assertEquals(new BigDecimal("1700000600000"), w[1].getKeyValue("t"));
	}

	@Test
	void onlyNewerThanLastTimeOrId() throws Exception {
		OndotoriWebStorageProtocol p = protocol(KEY);
		DeviceValueConfig byTime = value("2");
		byTime.setValue("maxTime", 1700000000000L);
		// maxTime equals the first record's time and that record is left out, so only strictly
		// newer records are kept.
		List<Map<String, Object>> rows = records(p.read(byTime, null));
		assertEquals(1, rows.size());
		assertEquals(102L, rows.get(0).get("dataid"));

		DeviceValueConfig byId = value("3");
		byId.setValue("maxId", 102L);
		// maxId equals the last data id, so no record is newer and the list is empty.
		assertEquals(0, records(p.read(byId, null)).size());

		// full refresh (1) takes every record
		DeviceValueConfig all = value("1");
		all.setValue("maxTime", 1700000600000L);
		// Under sync type "1", maxTime is set to the newest time but is not applied.
		assertEquals(2, records(p.read(all, null)).size());
	}

	@Test
	void wrongApiKeyGivesApiMessage() throws Exception {
		// Every 'a' in KEY becomes 'x', which gives a key the server does not accept.
		OndotoriWebStorageProtocol p = protocol(KEY.replace('a', 'x'));
		ProtocolException ex = assertThrows(ProtocolException.class, p::connect);
		// The check uses contains, so the expected "401:" and server message may sit inside a
		// longer text; the full message is shown if the assertion fails.
		assertTrue(ex.getMessage().contains("401:" + WebStorageServer.MSG_API_KEY), ex.getMessage());
	}
}
