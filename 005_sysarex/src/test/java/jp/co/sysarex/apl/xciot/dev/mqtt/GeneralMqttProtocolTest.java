/*
 * Delivers payloads straight to GeneralMqttProtocol.messageArrived and checks, as JSON text, what
 * the next read of the data item returns. No broker is contacted. receive swaps in an MqttProtocol
 * whose subscribe does nothing, reads once before any message, delivers one message on the item's
 * topic, then reads again. Every data item gets a random code and a topic built from it, so no two
 * calls share a topic.
 */
package jp.co.sysarex.apl.xciot.dev.mqtt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.jupiter.api.Test;

import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceValueConfig;
import jp.co.sysarex.process.device.protocol.ProtocolWarnException;
import jp.co.sysarex.protocol.mqtt.MqttProtocol;

/**
 * Payload decoding of the MQTT device: what arrives on a data item's topic, read as JSON or as
 * binary by the item's value type and byte order.
 */
class GeneralMqttProtocolTest {

	@Test
	void jsonPayloads() throws Exception {
		// numbers stay as written (BigDecimal)
		assertEquals("[{\"temp\":21.50,\"id\":1,\"name\":\"a\"}]", receive(json(null), "{\"temp\":21.50,\"id\":1,\"name\":\"a\"}"));
		// with a data conversion: one record per message, the columns it names (and its row number)
		String convert = "{\"columns\":[{\"name\":\"temp\",\"type\":\"num\"}],\"records\":[{\"temp\":{\"fn\":\"$.temp\"}}]}";
		// The conversion names a single num column filled from $.temp. The id field is therefore
		// dropped, and the record gains xccRowNo 0.
		assertEquals("{\"columns\":{\"temp\":{\"fieldType\":\"num\"}},\"records\":[{\"temp\":21.5,\"xccRowNo\":0}]}",
				receive(json(convert), "{\"temp\":21.5,\"id\":1}"));
		// a message that is no JSON is a warning for the data item
		assertThrows(ProtocolWarnException.class, () -> receive(json(null), "{temp"));
	}

	@Test
	void binaryPayloadsByValueType() throws Exception {
		// Bytes 01 02 FF FE give three readings. As big-endian shorts they are 0x0102 = 258 and
		// 0xFFFE = -2. As little-endian shorts they are 0x0201 = 513 and 0xFEFF = -257. As one
		// big-endian int they are 0x0102FFFE = 16973822.
		byte[] bytes = { 0x01, 0x02, (byte) 0xFF, (byte) 0xFE };
		// byte order given
		assertEquals("[[258,-2]]", receive(bin("short", "1", "b"), bytes));
		assertEquals("[[258,65534]]", receive(bin("ushort", "1", "b"), bytes));
		assertEquals("[[513,-257]]", receive(bin("short", "1", "l"), bytes));
		assertEquals("[[16973822]]", receive(bin("int", "1", "b"), bytes));
		// without the byte order setting: little endian whatever byteOrder says
		assertEquals("[[513,-257]]", receive(bin("short", "0", "b"), bytes));
		assertEquals("[[12.5]]", receive(bin("float", "1", "b"), new byte[] { 0x41, 0x48, 0x00, 0x00 }));
		// bit: one flag per byte
		assertEquals("[[1,0,1]]", receive(bin("bit", "1", "b"), new byte[] { 0x01, 0x00, 0x05 }));
		// string_utf8 decodes the whole payload as one UTF-8 string. Unlike the numeric types, the
		// result is not wrapped in an inner array.
		assertEquals("[\"温度\"]", receive(bin("string_utf8", "0", null), "温度".getBytes(StandardCharsets.UTF_8)));
		// an unknown type gives no value for the message
		assertEquals("[null]", receive(bin("word", "0", null), bytes));
	}

	/**
	 * Only dataConvertJson is optional. Without it, the payload's fields come through as they
	 * arrive.
	 */
	private static DeviceValueConfig json(String dataConvertJson) {
		DeviceValueConfig vConfig = value();
		vConfig.setConfig("mqttTopicDataType", "json");
		if (dataConvertJson != null) vConfig.setConfig("dataConvertJson", dataConvertJson);
		return vConfig;
	}

	private static DeviceValueConfig bin(String valueType, String useByteOrderConfig, String byteOrder) {
		DeviceValueConfig vConfig = value();
		vConfig.setConfig("mqttTopicDataType", "bin");
		vConfig.setConfig("valueType", valueType);
		vConfig.setConfig("useByteOrderConfig", useByteOrderConfig);
		if (byteOrder != null) vConfig.setConfig("byteOrder", byteOrder);
		return vConfig;
	}

	/**
	 * A random valueUCd per item gives each receive call its own topic, built from that code.
	 */
	private static DeviceValueConfig value() {
		DeviceValueConfig vConfig = new DeviceValueConfig();
		vConfig.setValueUCd(UUID.randomUUID().toString());
		vConfig.setValueName("test");
		vConfig.setConfig("mqttTopicName", "test/" + vConfig.getValueUCd());
		return vConfig;
	}

	private static String receive(DeviceValueConfig vConfig, String payload) throws Exception {
		return receive(vConfig, payload.getBytes(StandardCharsets.UTF_8));
	}

	/** the read after one message arrived on the item's topic (the broker connection only takes the subscription) */
	private static String receive(DeviceValueConfig vConfig, byte[] payload) throws Exception {
		GeneralMqttProtocol protocol = new GeneralMqttProtocol();
		protocol.reload(new DeviceConfig());
		// The field is replaced after reload. The anonymous subclass turns subscribing into a
		// no-op, so reads run without a broker.
		protocol.mqttProtocol = new MqttProtocol() {
			@Override
			public synchronized void subscribe(String topicName, int topicQos) {
			}
		};
		// This first read's result is discarded; only the read after messageArrived is compared.
		protocol.read(vConfig, null);
		protocol.messageArrived(vConfig.getStrConfig("mqttTopicName"), new MqttMessage(payload));
		return JsonUtils.toJson(protocol.read(vConfig, null));
	}
}
