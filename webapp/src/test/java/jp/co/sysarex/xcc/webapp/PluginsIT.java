/*
 * Checks that every plug-in jar in the built webapp is offered on the screens and loads without
 * error. Before the webapp starts, the test reads the built-in and plug-in properties files and
 * collects the device and forward codes that the add screens must offer. It then tees standard
 * output into a buffer, starts the harness, and compares the screens with the collected codes. It
 * also searches the captured loader output for one success line per jar and checks the log files
 * for error lines. The original standard output is restored in a finally block, whatever the
 * outcome.
 */
package jp.co.sysarex.xcc.webapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import jp.co.sysarex.xcc.webapp.WebappHarness.Page;

/**
 * Every plug-in jar ships in the webapp and loads at start: the add-device and add-forward
 * screens offer what the built-in and plug-in properties files declare, the plug-in screen lists the
 * seven jars running, and the start-up output (the loader prints to standard output) shows each jar
 * loaded with no exception; the data folder logs hold no error.
 */
class PluginsIT {

	@Test
	void everyPluginLoaded() throws Exception {
		// The webapp folder comes from the xcc.webapp.dir system property and defaults to
		// target/xcent.
		File webappDir = new File(System.getProperty("xcc.webapp.dir", "target/xcent"));
		File[] jars = new File(webappDir, "WEB-INF/setupPlugins").listFiles((d, n) -> n.endsWith(".jar"));
		// Exactly seven jars are expected, so adding or removing a plug-in jar requires changing
		// this number.
		assertEquals(7, jars.length);

		// what the screens must offer: values of the built-in and plug-in properties files
		List<String> deviceValues = new ArrayList<String>();
		List<String> forwardValues = new ArrayList<String>();
		File classes = new File(webappDir, "WEB-INF/classes/jp/co/sysarex/apl/xciot");
		// The two built-in properties files are collected first, then every plug-in jar adds its
		// own values.
		for (String builtin : new String[] { "dev/sysarex/sysarex.properties", "frd/sysarex/sysarex.properties" }) {
			try (InputStream in = Files.newInputStream(new File(classes, builtin).toPath())) {
				collect(in, deviceValues, forwardValues);
			}
		}
		for (File jar : jars) {
			try (JarFile jf = new JarFile(jar)) {
				for (Enumeration<JarEntry> en = jf.entries(); en.hasMoreElements();) {
					JarEntry e = en.nextElement();
					// Only properties files under jp/ inside a jar are collected; any other entry
					// is ignored.
					if (e.getName().startsWith("jp/") && e.getName().endsWith(".properties")) {
						try (InputStream in = jf.getInputStream(e)) {
							collect(in, deviceValues, forwardValues);
						}
					}
				}
			}
		}
		// Requiring one known value on each side keeps the later loops from passing on empty
		// lists.
		assertTrue(deviceValues.contains("MODBUS_TCP") && forwardValues.contains("FRD_CSV_FILE"), deviceValues + " " + forwardValues);

		PrintStream stdout = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// The tee keeps the console output visible while capturing it. Autoflush pushes each
		// println through at once, and UTF-8 matches the decoding of the buffer below.
		System.setOut(new PrintStream(new Tee(stdout, captured), true, StandardCharsets.UTF_8));
		try (WebappHarness web = new WebappHarness()) {
			assertTrue(web.setUpAndLogin().isScreen("top1000"));

			Page page = web.get("/app/device/add/");
			assertTrue(page.isScreen("dev2000"), page.toString());
			for (String v : deviceValues) {
				// Each code must appear as a value="code" attribute, which is how the add screens
				// render their options.
				assertTrue(page.body.contains("value=\"" + v + "\""), v + "\n" + page);
			}
			page = web.get("/app/forward/add/");
			assertTrue(page.isScreen("frd2000"), page.toString());
			for (String v : forwardValues) {
				assertTrue(page.body.contains("value=\"" + v + "\""), v + "\n" + page);
			}
			page = web.get("/app/system_plugin/");
			assertTrue(page.isScreen("sys3000"), page.toString());
			for (File jar : jars) {
				// (?s) lets .* cross line breaks, so the jar's name cell and a later running cell
				// may sit on different lines.
				assertTrue(page.body.matches("(?s).*<td>" + jar.getName() + "</td>.*?<td>実行中</td>.*"), jar.getName() + "\n" + page);
			}

			// the loader's output after the setup's reload: every jar loaded, no exception in between
			String out = captured.toString(StandardCharsets.UTF_8);
			// The first success line for this harness's data folder marks the setup's reload.
			// Cutting at the last "loadPlugin:" before it drops any earlier output, such as a
			// previous load into another folder.
			out = out.substring(out.lastIndexOf("loadPlugin:", out.indexOf("loadPlugin SUCCESS:" + web.dataDir())));
			for (File jar : jars) {
				assertTrue(out.contains("loadPlugin SUCCESS:" + web.dataDir().resolve("work/plugins/" + jar.getName())), jar + "\n" + out);
			}
			// Dropping the last success line and everything after it limits the Exception/Error
			// search to the loading run itself.
			out = out.substring(0, out.lastIndexOf("loadPlugin SUCCESS:"));
			assertFalse(out.contains("Exception") || out.contains("Error"), out);
			try (Stream<Path> logs = Files.list(web.dataDir().resolve("logs"))) {
				for (Path log : (Iterable<Path>) logs::iterator) {
					// A log line with " ERROR " (padded with spaces) fails the test; words that
					// merely contain ERROR do not.
					assertFalse(Files.readString(log).contains(" ERROR "), log.toString());
				}
			}
		} finally {
			// Without this, standard output would stay teed into the buffer for the rest of the
			// JVM.
			System.setOut(stdout);
		}
	}

	/** device: makers, models and protocols; forward: protocols */
	private static void collect(InputStream in, List<String> deviceValues, List<String> forwardValues) throws Exception {
		// Keys are matched with String.matches, so the whole key must fit. For example,
		// device[0].protocol[1] is collected, but device[0].protocol[1].name is not.
		Properties props = new Properties();
		props.load(in);
		// A file that has the key protocol[0].config.serverUrl is treated as a forward file, and
		// only its protocol[n].cd values are collected; every other file counts as a device file.
		boolean forward = props.containsKey("protocol[0].config.serverUrl");
		for (String key : props.stringPropertyNames()) {
			if (forward ? key.matches("protocol\\[\\d+\\]\\.cd")
					: key.matches("device\\[\\d+\\]\\.(modelCd|makerName|protocol\\[\\d+\\])")) {
				(forward ? forwardValues : deviceValues).add(props.getProperty(key));
			}
		}
	}

	/** writes to both streams */
	private static class Tee extends OutputStream {
		private final OutputStream a;
		private final OutputStream b;

		Tee(OutputStream a, OutputStream b) {
			this.a = a;
			this.b = b;
		}

		@Override
		public synchronized void write(int c) throws java.io.IOException {
			a.write(c);
			b.write(c);
		}

		@Override
		public synchronized void write(byte[] buf, int off, int len) throws java.io.IOException {
			a.write(buf, off, len);
			b.write(buf, off, len);
		}
	}
}
