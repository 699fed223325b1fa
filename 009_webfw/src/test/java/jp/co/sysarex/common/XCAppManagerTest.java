/*
 * Checks how XCAppManager reads WEB-INF/application.properties under a temporary web root, then
 * checks its path helpers and event hooks. Values are looked up after init: placeholders expand
 * recursively, the "//" in path keys collapses, and a system property overrides the file. The test
 * then starts the event class named in the file and records, in a static list, the order of its
 * hooks.
 */
package jp.co.sysarex.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * application.properties rules: system property over file value, {key} expansion (recursive),
 * "//" collapse for *path* keys, trimming, null when absent; event hooks run in startup order.
 */
public class XCAppManagerTest {

	/**
	 * Static because the event instance is created by XCAppManager and not by the test, so the
	 * list is the only way to see its calls.
	 */
	static final List<String> CALLS = new ArrayList<String>();

	/**
	 * Public and static so it can be instantiated from the class name written into
	 * webfw.event.class.
	 */
	public static class RecordingEvent extends XCEventProcess {
		@Override
		public void init() {
			CALLS.add("init");
		}

		@Override
		public void startup(ServletContext context) {
			CALLS.add("startup");
		}
	}

	@TempDir
	Path tmp;

	@Test
	void configRulesAndEventHooks() throws Exception {
		Path webInf = Files.createDirectories(tmp.resolve("WEB-INF"));
		// The redirect line ends in a space to check trimming, and loop.a refers to itself to
		// check that expansion stops.
		Files.write(webInf.resolve("application.properties"), (
				"xc.path.top=/var/lib/xcc\n"
				+ "xc.path.data={xc.path.top}//data\n"
				+ "xciot.path.device={xc.path.data}/device\n"
				+ "webfw.redirect.path=http://127.0.0.1//queue/ \n"
				+ "loop.a={loop.a}x\n"
				+ "webfw.event.class=" + RecordingEvent.class.getName() + "\n"
				).getBytes(StandardCharsets.ISO_8859_1));

		// "xcent" becomes the context name, which is checked further down as "/xcent".
		XCAppManager.init(tmp.toString(), "xcent");
		XCAppManager appMng = XCAppManager.getInstance();

		// The value is traced through two placeholders: xc.path.data is "/var/lib/xcc//data",
		// which collapses to "/var/lib/xcc/data", and then "/device" is appended.
		assertEquals("/var/lib/xcc/data/device", appMng.getAppConfig("xciot.path.device"));
		// The trailing space is trimmed and the second "//" collapses, while the "//" after
		// "http:" is kept.
		assertEquals("http://127.0.0.1/queue/", appMng.getAppConfig("webfw.redirect.path"));
		// A key that refers to itself is returned with the placeholder left as written.
		assertEquals("{loop.a}x", appMng.getAppConfig("loop.a"));
		assertNull(appMng.getAppConfig("no.such.key"));
		// The default is used when the key is missing.
		assertEquals(7, appMng.getIntAppConfig("no.such.key", 7));

		// Set after init, so a result of "/srv/xcc" proves the override is applied at lookup time
		// and passes through the expansion of dependent keys.
		System.setProperty("xc.path.top", "/srv/xcc");
		try {
			assertEquals("/srv/xcc/data/device", appMng.getAppConfig("xciot.path.device"));
		} finally {
			// Cleared in finally so the override cannot leak into other tests in the same JVM.
			System.clearProperty("xc.path.top");
		}

		assertEquals("/xcent", appMng.getContextName());
		// The context prefix and the ";jsessionid=ABC" path parameter are both removed.
		assertEquals("/app/login/", appMng.getActionPath("/xcent/app/login/;jsessionid=ABC"));

		// Cleared so that the assertion sees only what startup itself triggers.
		CALLS.clear();
		appMng.startup(null);
		assertEquals(List.of("init", "startup"), CALLS);
	}
}
