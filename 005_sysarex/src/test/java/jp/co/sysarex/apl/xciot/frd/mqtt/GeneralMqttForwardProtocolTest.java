/*
 * Creates a temporary application root with a properties file that points the forward transfer
 * path into the temp directory. It writes one transfer file of records for a random config and
 * data item, then runs GeneralMqttForwardProtocol.forward with an injected MqttProtocol that
 * captures each publish. The captured payloads are compared per case, and the transfer file must
 * be gone afterwards. XCAppManager.init runs before the protocol is built, so the transfer path is
 * already configured.
 */
package jp.co.sysarex.apl.xciot.frd.mqtt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.config.forward.ForwardConfig;
import jp.co.sysarex.config.forward.ForwardDataConfig;
import jp.co.sysarex.protocol.mqtt.MqttProtocol;

/**
 * Payloads of the MQTT forward: each record of the bound data item as JSON, or its TEXT column;
 * only on change skips a record equal to the one sent before; blank TEXT skipped when asked.
 */
class GeneralMqttForwardProtocolTest {

	@TempDir
	Path tmp;

	@Test
	void jsonPerRecordAndOnlyOnChange() throws Exception {
		// The first two records are equal. With forwardCondition "1" the second 20.5 is dropped,
		// and only the change to 21 is sent.
		String records = "{\"temp\":20.5},{\"temp\":20.5},{\"temp\":21}";
		assertEquals(Arrays.asList("{\"temp\":20.5}", "{\"temp\":20.5}", "{\"temp\":21}"), forward("json", "0", "0", "temp", "num", records));
		assertEquals(Arrays.asList("{\"temp\":20.5}", "{\"temp\":21}"), forward("json", "1", "0", "temp", "num", records));
	}

	@Test
	void textColumn() throws Exception {
		// The middle record has an empty TEXT. Blank skipping drops it, and with only-on-change
		// the second "on" then equals the last one sent and is dropped too.
		String records = "{\"TEXT\":\"on\"},{\"TEXT\":\"\"},{\"TEXT\":\"on\"}";
		assertEquals(Arrays.asList("on", "", "on"), forward("text", "0", "0", "TEXT", "str", records));
		// blank text not sent
		assertEquals(Arrays.asList("on", "on"), forward("text", "0", "1", "TEXT", "str", records));
		assertEquals(Arrays.asList("on"), forward("text", "1", "1", "TEXT", "str", records));
	}

	/** forwards one transfer file of the given records; returns the payloads published (UTF-8) */
	private List<String> forward(String type, String forwardCondition, String forwardBlankCondition, String column, String columnType,
			String records) throws Exception {
		// Each call rewrites the same properties file and re-runs XCAppManager.init on the same
		// temp root.
		Path webInf = Files.createDirectories(tmp.resolve("WEB-INF"));
		Files.write(webInf.resolve("application.properties"),
				("xciot.forward.trx.path=" + tmp.resolve("trx") + "\n").getBytes(StandardCharsets.ISO_8859_1));
		XCAppManager.init(tmp.toString(), "xcent");

		ForwardConfig config = new ForwardConfig();
		config.setConfigUCd(UUID.randomUUID().toString());
		ForwardDataConfig data = new ForwardDataConfig();
		data.setDataUCd(UUID.randomUUID().toString());
		data.setDataName("test");
		data.setConfig("mqttTopicName", "out");
		data.setConfig("mqttTopicQos", "1");
		data.setConfig("mqttTopicDataType", type);
		data.setConfig("forwardCondition", forwardCondition);
		data.setConfig("forwardBlankCondition", forwardBlankCondition);
		// Builds one mapping whose name and source are the same column, e.g.
		// {"cn":"temp","typ":"num","src":"temp","srcTyp":"0"}.
		data.setConfig("columnMappingJson", "[{\"cn\":\"" + column + "\",\"typ\":\"" + columnType + "\",\"src\":\"" + column + "\",\"srcTyp\":\"0\"}]");
		// the transfer file as the device writes it
		Path dir = Files.createDirectories(tmp.resolve("trx").resolve(config.getConfigUCd()).resolve(data.getDataUCd()));
		Path file = dir.resolve("1000.json");
		Files.write(file, ("[{\"t\":\"record\",\"v\":{\"records\":[" + records + "]}}]").getBytes(StandardCharsets.UTF_8));

		List<String> published = new ArrayList<String>();
		GeneralMqttForwardProtocol protocol = new GeneralMqttForwardProtocol();
		protocol.reload(config);
		// The field is replaced through reflection after reload. The override collects each
		// payload as UTF-8 text instead of publishing it.
		Field client = GeneralMqttForwardProtocol.class.getDeclaredField("mqttProtocol");
		client.setAccessible(true);
		client.set(protocol, new MqttProtocol() {
			@Override
			public synchronized void publish(String topicName, int topicQos, byte[] payload) {
				published.add(new String(payload, StandardCharsets.UTF_8));
			}
		});
		protocol.forward(data, null);
		// sent files are removed
		assertFalse(new File(file.toString()).exists());
		return published;
	}
}
