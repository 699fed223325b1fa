/*
 * Integration tests that drive the webapp's MQTT subscribe device and MQTT publish forward over
 * HTTP posts and a scripted browser, against a local broker, with a paho client living in a class
 * loader of its own and reached only by reflection. start logs in once and builds that client;
 * each test then creates its own device and data items (addDevice, addValue), feeds the broker
 * through publish, and checks either the screens or what the client receives. The harness and the
 * client are static and shared, so every test relies on start having run first. Messages sent
 * before a subscription takes effect are lost, so the tests poll and republish rather than send
 * once.
 */
package jp.co.sysarex.xcc.webapp;

import static jp.co.sysarex.xcc.webapp.WebappHarness.form;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jp.co.sysarex.xcc.webapp.WebappHarness.Page;

/**
 * The MQTT device (subscribe) and the MQTT forward (publish) of plug-in 005, driven
 * through the webapp against the Mosquitto broker on 127.0.0.1:1883 with a paho test client.
 */
class MqttIT {

	/**
	 * The same broker URL goes to the test client and into every saved device and forward config,
	 * so the webapp and the client always meet on one broker.
	 */
	private static final String BROKER = "tcp://127.0.0.1:1883";

	/**
	 * Shared by all tests: created and logged in by start, closed last by stop.
	 */
	private static WebappHarness web;
	/** the paho test client (MqttTestClient in a class loader of its own) */
	private static Object client;
	/** topics of this run start with this (no clash with other runs on the same broker) */
	private static final String RUN = "xcc-it/" + UUID.randomUUID();

	@BeforeAll
	static void start() throws Exception {
		web = new WebappHarness();
		assertTrue(web.setUpAndLogin().isScreen("top1000"));
		// The jar path comes from the build; if it is absent the assertion fails in start and no
		// test of this class runs.
		String pahoJar = System.getProperty("xcc.mqtt.client.jar");
		assertNotNull(pahoJar, "system property xcc.mqtt.client.jar (the paho jar, set by webapp/pom.xml) is missing");
		// The first URL is where the test classes live, so MqttTestClient can be defined again in
		// the new loader; the second is the paho jar.
		URL[] urls = { MqttIT.class.getProtectionDomain().getCodeSource().getLocation(), new File(pahoJar).toURI().toURL() };
		// The parent is the platform loader, not the application loader, so MqttTestClient is
		// defined anew here and resolves paho from this loader, while the webapp's own classes
		// never see paho.
		ClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader());
		// The MqttTestClient.class literal is used only for its name; the loaded class is a
		// different Class object, which is why every later call goes through reflection. A random
		// client id keeps the broker from taking over another run's session.
		client = loader.loadClass(MqttTestClient.class.getName()).getConstructor(String.class, String.class)
				.newInstance(BROKER, "xcc-it-" + UUID.randomUUID());
	}

	@AfterAll
	static void stop() throws Exception {
		try {
			// Run in a try so that a failing close of the MQTT client still lets the finally close
			// the webapp.
			if (client != null) mqtt("close");
		} finally {
			if (web != null) web.close();
		}
	}

	@Test
	void deviceStoresPublishedJsonAndDecodesBinary() throws Exception {
		String topic = RUN + "/dev/json";
		String binTopic = RUN + "/dev/bin";
		// A fresh client id per device, so two devices never share a broker session.
		String devUCd = addDevice("MQTT機器", "dev-" + UUID.randomUUID());

		// a binary payload (retained, so the test read gets it at once) decoded as big-endian shorts
		publish(binTopic, new byte[] { 0x01, 0x02, (byte) 0xFF, (byte) 0xFE }, true);
		try {
			// The test action reads once and does not save the data item; byteOrder "b" asks for
			// big-endian, so 01 02 becomes 0x0102 = 258 and FF FE becomes 0xFFFE = -2 as a signed
			// short.
			Page page = web.post("/app/device/mqtt/value/", form("commandAction", "test", "configUCd", devUCd,
					"valueName", "バイナリ", "cycleTime", "1000", "valueJson", "{\"mqttTopicName\":\"" + binTopic + "\",\"mqttTopicQos\":\"1\","
							+ "\"mqttTopicDataType\":\"bin\",\"valueType\":\"short\",\"useByteOrderConfig\":\"1\",\"byteOrder\":\"b\"}"));
			assertTrue(page.isScreen("mqt1010") && page.body.contains("[[258,-2]]"), page.toString());
		} finally {
			// An empty retained payload clears the retained message from the broker, so later
			// subscribers to that topic get nothing stale.
			publish(binTopic, new byte[0], true);
		}
		// a JSON payload whose column decodes a byte array with a function: SHORT of [1,2] is 258
		String arrTopic = RUN + "/dev/arr";
		publish(arrTopic, "{\"b\":[1,2]}".getBytes(StandardCharsets.UTF_8), true);
		try {
			// Escaped twice: this JSON is embedded as a string value inside valueJson, which is
			// itself a JSON string.
			String convert = "{\\\"columns\\\":[{\\\"name\\\":\\\"n\\\",\\\"type\\\":\\\"num\\\"}],\\\"records\\\":[{\\\"n\\\":{\\\"fn\\\":\\\"SHORT($.b)\\\"}}]}";
			Page page = web.post("/app/device/mqtt/value/", form("commandAction", "test", "configUCd", devUCd, "valueName", "配列", "cycleTime", "1000",
					"valueJson", "{\"mqttTopicName\":\"" + arrTopic + "\",\"mqttTopicQos\":\"1\",\"mqttTopicDataType\":\"json\",\"dataConvertJson\":\"" + convert + "\"}"));
			assertTrue(page.isScreen("mqt1010") && page.body.contains("258"), page.toString());
		} finally {
			publish(arrTopic, new byte[0], true);
		}

		// a JSON data item: each message becomes one record (temp, id)
		String valUCd = addValue(devUCd, "温度", topic);
		// Start subscribes the device's saved data items, here the one just added on topic.
		Page page = web.post("/app/device/mqtt/value/", form("commandAction", "start", "configUCd", devUCd));
		assertTrue(page.isScreen("mqt1010"), page.toString());

		// publish until the data view shows the records (any sent before the subscription are lost)
		int[] n = { 0 };
		Page[] view = { null };
		waitFor(() -> {
			n[0]++;
			publish(topic, ("{\"temp\":21." + n[0] + ",\"id\":" + n[0] + "}").getBytes(StandardCharsets.UTF_8), false);
			// call wraps the checked exception of web.post, which a BooleanSupplier cannot throw.
			view[0] = call(() -> web.post("/app/data/view/dat1001", form("configUCd", devUCd, "valueUCd", valUCd)));
			// a record as the data view shows it: {"temp":21.n,"id":n,...} (HTML-escaped)
			return Pattern.compile("\\{&quot;temp&quot;:21\\.[0-9]+,&quot;id&quot;:[0-9]+,").matcher(view[0].body).find();
		}, 40, () -> String.valueOf(view[0]));
		// The post goes to dat1001, yet the page it answers with must be the dat1000 screen.
		assertTrue(view[0].isScreen("dat1000"), view[0].toString());

		// Stopped so the subscription does not outlive the test; the reply is not checked.
		web.post("/app/device/mqtt/value/", form("commandAction", "stop", "configUCd", devUCd));
	}

	@Test
	void forwardPublishesRecordsOnlyOnChange() throws Exception {
		String devTopic = RUN + "/frd/in";
		String frdTopic = RUN + "/frd/out";
		// the data source: an MQTT device that stores what arrives on devTopic
		String devUCd = addDevice("転送元機器", "src-" + UUID.randomUUID());
		// The data item's topic is devTopic; frdTopic is only what the forward publishes on.
		String valUCd = addValue(devUCd, "転送元データ", devTopic);

		// the forward bound to that data item, publishing each record as JSON, only on change
		Page page = web.post("/app/forward/mqtt/config/", form("commandAction", "save", "protocolCd", "FRD_MQTT_PUBLISH",
				"configName", "MQTT転送", "deviceConfigUCd", devUCd, "deviceValueUCd", valUCd,
				"valueJson", "{\"brokerUrl\":\"" + BROKER + "\",\"clientId\":\"frd-" + UUID.randomUUID() + "\",\"mqttCleanSession\":\"1\"}"));
		assertTrue(page.isScreen("frd3000"), page.toString());
		// The saved forward's code, read from the hidden input of frd3000.
		String frdUCd = hidden(page, "configUCd");
		// its data item in the browser: name and comment typed, the columns temp and id set in the column editor (frd5000)
		try (Browser browser = new Browser(web)) {
			browser.open("/app/forward/detail/?configUCd=" + frdUCd).click("button[value=add]");
			browser.fill("#dataName", "送信データ").fill("#comment", "変化時のみ").fill("input[name=cycleTime]", "500")
					.fill("input[data-key=mqttTopicName]", frdTopic).select("select[data-key=mqttTopicQos]", "1")
					.select("select[data-key=forwardCondition]", "1").click("button[value=columnEdit]");
			assertEquals("frd5000", browser.screen(), browser.text());
			String[] columns = { "temp", "id" };
			for (int i = 0; i < columns.length; i++) {
				// After each addRow the new column is the (i + 2)-th row of the table: the 2nd row
				// for temp, the 3rd for id.
				String row = "#columnTable tr:nth-of-type(" + (i + 2) + ") ";
				browser.click("button[onclick=\"addRow();\"]").fill(row + ".cn", columns[i]).select(row + ".typ", "num").fill(row + ".src", columns[i]);
			}
			// The first save leaves the column editor and returns to mqf1010 with the typed name
			// and comment kept; the second save stores the data item and goes back to frd3000.
			browser.click("button[value=save]");
			assertTrue("mqf1010".equals(browser.screen()) && "送信データ".equals(browser.value("#dataName")) && "変化時のみ".equals(browser.value("#comment")),
					browser.text());
			browser.click("button[value=save]");
			assertTrue("frd3000".equals(browser.screen()) && browser.text().contains("送信データ"), browser.text());
			// reopened, the item shows its stored cycle, not the screen's default
			assertEquals("500", browser.click("button[value=valueEdit]").value("input[name=cycleTime]"), browser.text());
		}

		// Filled from paho's callback thread and drained here, so it must be a thread-safe queue;
		// poll with a timeout waits for each message.
		BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		// Subscribed before anything starts, so no record the forward publishes is missed.
		mqtt("subscribe", frdTopic, received);

		// The forward is started before the device, so it is running when the device stores its
		// first record.
		page = web.post("/app/forward/mqtt/data/", form("commandAction", "start", "configUCd", frdUCd));
		assertTrue(page.isScreen("mqf1010"), page.toString());
		page = web.post("/app/device/mqtt/value/", form("commandAction", "start", "configUCd", devUCd));
		assertTrue(page.isScreen("mqt1010"), page.toString());

		// until the device is subscribed: publish the first record again until it comes out
		String first = null;
		// Up to 40 attempts of one second each; republishing the same record covers messages lost
		// while the device's subscription was not yet in place.
		for (int i = 0; i < 40 && first == null; i++) {
			publish(devTopic, "{\"temp\":20.5,\"id\":1}".getBytes(StandardCharsets.UTF_8), false);
			first = received.poll(1, TimeUnit.SECONDS);
		}
		assertNotNull(first, "the forward published nothing");
		assertEquals("{\"temp\":20.5,\"id\":1}", first);
		// the same record again is skipped; a changed one is published
		publish(devTopic, "{\"temp\":20.5,\"id\":1}".getBytes(StandardCharsets.UTF_8), false);
		publish(devTopic, "{\"temp\":22.0,\"id\":2}".getBytes(StandardCharsets.UTF_8), false);
		List<String> rest = new ArrayList<String>();
		// Stops once the changed record arrives, or after 30 empty-or-not polls, so an unchanged
		// record slipping through would still be collected.
		for (int i = 0; i < 30 && !rest.contains("{\"temp\":22.0,\"id\":2}"); i++) {
			String msg = received.poll(1, TimeUnit.SECONDS);
			if (msg != null) rest.add(msg);
		}
		// the unchanged records published while waiting for the subscription are skipped too
		assertEquals(Arrays.asList("{\"temp\":22.0,\"id\":2}"), rest);

		// Unsubscribed before stopping, so no later message lands in a queue nobody reads.
		mqtt("unsubscribe", frdTopic);
		web.post("/app/device/mqtt/value/", form("commandAction", "stop", "configUCd", devUCd));
		web.post("/app/forward/mqtt/data/", form("commandAction", "stop", "configUCd", frdUCd));
	}

	@Test
	void missingSettingsEndInTheScreensMessage() throws Exception {
		// A snapshot of the config files before the failed save; comparing it afterwards shows
		// that no file was written.
		List<String> before = configFiles("data/device");
		// brokerUrl is present but empty here; the forward case below leaves it out entirely.
		Page page = web.post("/app/device/mqtt/config/", form("commandAction", "save", "modelCd", "GENERAL_MQTT", "protocolCd", "MQTT_SUBSCRIBE",
				"configName", "URLなし", "valueJson", "{\"brokerUrl\":\"\",\"clientId\":\"x\"}"));
		assertTrue(page.isScreen("mqt1000") && page.body.contains("brokerUrlは必須入力です。"), page.toString());
		assertEquals(before, configFiles("data/device"));

		before = configFiles("data/forward");
		page = web.post("/app/forward/mqtt/config/", form("commandAction", "save", "protocolCd", "FRD_MQTT_PUBLISH",
				"configName", "URLなし転送", "valueJson", "{\"clientId\":\"x\"}"));
		assertTrue(page.isScreen("mqf1000") && page.body.contains("brokerUrlは必須入力です。"), page.toString());
		assertEquals(before, configFiles("data/forward"));

		// a data item without QoS and send condition: its test ends in the screen's message
		page = web.post("/app/forward/mqtt/config/", form("commandAction", "save", "protocolCd", "FRD_MQTT_PUBLISH", "configName", "QoSなし転送",
				"valueJson", "{\"brokerUrl\":\"" + BROKER + "\",\"clientId\":\"frd-" + UUID.randomUUID() + "\",\"mqttCleanSession\":\"1\"}"));
		assertTrue(page.isScreen("frd3000"), page.toString());
		// A test of a data item whose dataJson has neither mqttTopicQos nor forwardCondition;
		// nothing is saved.
		page = web.post("/app/forward/mqtt/data/", form("commandAction", "test", "configUCd", hidden(page, "configUCd"), "dataName", "QoSなし",
				"cycleTime", "1000", "dataJson", "{\"mqttTopicName\":\"" + RUN + "/none\",\"mqttTopicDataType\":\"json\"}"));
		assertTrue(page.isScreen("mqf1010") && page.body.contains("接続テストに失敗しました：MQTTF-E0202:QoSまたは送信条件が設定されていません。(QoSなし)"), page.toString());
	}

	// ---- helpers ----

	/** tests the connection of a new MQTT device on mqt1000 (the webapp's first TLS use after setup), saves it and returns its config code */
	private static String addDevice(String name, String clientId) throws Exception {
		// One JSON for both the test and the save, so the saved device is exactly the one whose
		// connection was tested.
		String json = "{\"configName\":\"" + name + "\",\"brokerUrl\":\"" + BROKER + "\",\"clientId\":\"" + clientId + "\",\"mqttCleanSession\":\"1\"}";
		Page page = web.post("/app/device/mqtt/config/", form("commandAction", "test", "modelCd", "GENERAL_MQTT", "protocolCd", "MQTT_SUBSCRIBE",
				"configName", name, "valueJson", json));
		assertTrue(page.isScreen("mqt1000") && page.body.contains("接続テストに成功しました。"), page.toString());
		page = web.post("/app/device/mqtt/config/", form("commandAction", "save", "modelCd", "GENERAL_MQTT", "protocolCd", "MQTT_SUBSCRIBE",
				"configName", name, "valueJson", json));
		// saved: the device's detail screen
		assertTrue(page.isScreen("dev3000") && page.body.contains(name), page.toString());
		// The new device's config code, read from the hidden input of dev3000.
		return hidden(page, "configUCd");
	}

	/**
	 * adds a JSON data item (columns temp, id) in the browser: name and comment typed, the conversion set
	 * in the column editor (dev4000), save; returns its value code
	 */
	private static String addValue(String devUCd, String name, String topic) throws Exception {
		// Entered straight into a textarea, so escaped only once, unlike the convert string posted
		// inside valueJson; each record takes temp and id from the message's $.temp and $.id.
		String convert = "{\"columns\":[{\"name\":\"temp\",\"type\":\"num\"},{\"name\":\"id\",\"type\":\"num\"}],"
				+ "\"records\":[{\"temp\":{\"fn\":\"$.temp\"},\"id\":{\"fn\":\"$.id\"}}]}";
		try (Browser browser = new Browser(web)) {
			browser.open("/app/device/detail/?configUCd=" + devUCd).click("button[value=add]");
			browser.fill("#valueName", name).fill("#comment", name + "の説明").fill("input[name=cycleTime]", "200")
					.fill("input[data-key=mqttTopicName]", topic).select("select[data-key=mqttTopicQos]", "1")
					.select("select[data-key=databaseType]", "1").click("button[value=columnEdit1]");
			// The column editor of the device's data item must be open before the conversion can
			// be typed in.
			assertEquals("dev4000", browser.screen(), browser.text());
			// saveJson leaves the editor and returns to mqt1010, where the name and comment typed
			// earlier must still be set.
			browser.fill("textarea[name=dataConvertJson]", convert).click("button[value=saveJson]");
			assertTrue("mqt1010".equals(browser.screen()) && name.equals(browser.value("#valueName")) && (name + "の説明").equals(browser.value("#comment")),
					browser.text());
			browser.click("button[value=save]");
			// saved: the device's detail screen lists the data item
			assertTrue("dev3000".equals(browser.screen()) && browser.text().contains(name) && browser.text().contains(name + "の説明"), browser.text());
			// Read from the browser page after the save, so it is the code of the stored data
			// item.
			return browser.value("input[name=valueUCd]");
		}
	}

	/** the value of the first hidden input of that name on the page */
	private static String hidden(Page page, String name) {
		// Matches only when type, name and value appear in this order with a non-empty value;
		// otherwise the assertion fails and shows the page.
		Matcher m = Pattern.compile("<input type=\"hidden\" name=\"" + name + "\" value=\"([^\"]+)\"").matcher(page.body);
		assertTrue(m.find(), name + " not on " + page);
		return m.group(1);
	}

	private static List<String> configFiles(String folder) {
		// Keeps only names without a dot; list returns null when the folder does not exist, which
		// counts as no files.
		String[] names = web.dataDir().resolve(folder).toFile().list((d, n) -> n.indexOf('.') < 0);
		List<String> list = new ArrayList<String>(names == null ? Collections.<String>emptyList() : Arrays.asList(names));
		// Sorted so that two snapshots compare equal whatever order the file system lists them in.
		Collections.sort(list);
		return list;
	}

	/**
	 * Wraps the checked exceptions of the reflective call so publish can run inside the waitFor
	 * lambda.
	 */
	private static void publish(String topic, byte[] payload, boolean retained) {
		try {
			mqtt("publish", topic, payload, retained);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** calls the test client's method of that name (arguments of JDK types only) */
	private static void mqtt(String name, Object... args) throws Exception {
		// Picks the first public method with that name and number of arguments; a boolean argument
		// arrives boxed as Boolean, which is why MqttTestClient.publish takes a Boolean.
		for (Method m : client.getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				try {
					m.invoke(client, args);
				} catch (InvocationTargetException e) {
					// Unwraps the reflection wrapper so the test sees the client's own exception.
					throw (Exception) e.getCause();
				}
				return;
			}
		}
		throw new NoSuchMethodException(name);
	}

	/**
	 * Like Supplier, but allowed to throw checked exceptions.
	 */
	private interface Call<T> {
		T call() throws Exception;
	}

	private static <T> T call(Call<T> c) {
		try {
			return c.call();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** checks the condition every half second for at most the given seconds */
	private static void waitFor(BooleanSupplier cond, int seconds, Supplier<String> lastSeen) throws InterruptedException {
		// The condition is checked before any sleep, so one already true returns at once; the
		// lastSeen supplier builds the failure message only when the deadline has passed.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!cond.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, lastSeen);
			Thread.sleep(500);
		}
	}
}
