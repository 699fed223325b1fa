package jp.co.sysarex.xcc.webapp;

import static jp.co.sysarex.xcc.webapp.WebappHarness.form;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

import jp.co.sysarex.xcc.webapp.WebappHarness.Page;

/**
 * First-time setup, login errors, login, top menu, logout, password reset with the
 * keyword, and the update screen while the update flag file exists.
 */
class LoginSetupIT {

	@Test
	void setupLoginLogoutResetUpdate() throws Exception {
		try (WebappHarness web = new WebappHarness()) {
			Path data = web.dataDir();

			// a fresh data folder: the context root leads to the setup screen
			Page page = web.get("/");
			assertTrue(page.isScreen("sup1000"), page.toString());

			// setup errors: mismatch, too short, no keyword
			page = web.post("/app/setup/", form("commandAction", "save", "pass1", "password1", "pass2", "password2", "keyword", "blue"));
			assertTrue(page.isScreen("sup1000") && page.body.contains("パスワードが不一致です。"), page.toString());
			page = web.post("/app/setup/", form("commandAction", "save", "pass1", "short", "pass2", "short", "keyword", "blue"));
			assertTrue(page.isScreen("sup1000") && page.body.contains("パスワードは8文字以上で入力をしてください。"), page.toString());
			page = web.post("/app/setup/", form("commandAction", "save", "pass1", "password1", "pass2", "password1", "keyword", ""));
			assertTrue(page.isScreen("sup1000") && page.body.contains("キーワードは必須です。"), page.toString());
			assertTrue(!Files.exists(data.resolve("system/config/connect.json")));

			// a good setup writes the config, copies the setup plug-ins, reloads and leads to login
			page = web.post("/app/setup/", form("commandAction", "save", "pass1", "password1", "pass2", "password1", "keyword", "blue"));
			assertTrue(page.isScreen("lin1000"), page.toString());
			// the password and keyword are kept as salted hashes, not as their plain SHA-256
			String connect = Files.readString(data.resolve("system/config/connect.json"));
			assertTrue(connect.contains("pbkdf2$") && !connect.contains(DigestUtils.sha256Hex("password1"))
					&& !connect.contains(DigestUtils.sha256Hex("blue")), connect);
			File setupPlugins = new File(System.getProperty("xcc.webapp.dir", "target/xcent"), "WEB-INF/setupPlugins");
			String[] expected = setupPlugins.isDirectory() ? setupPlugins.list() : new String[0];
			String[] copied = data.resolve("system/plugins").toFile().list();
			Arrays.sort(expected);
			Arrays.sort(copied);
			assertEquals(Arrays.asList(expected), Arrays.asList(copied));

			// login errors: empty and wrong password
			page = web.post("/app/login/", form("commandAction", "login", "password", ""));
			assertTrue(page.isScreen("lin1000") && page.body.contains("パスワードを入力してください。"), page.toString());
			page = web.post("/app/login/", form("commandAction", "login", "password", "password2"));
			assertTrue(page.isScreen("lin1000") && page.body.contains("パスワードが違います。"), page.toString());

			// login reaches the top menu; logout returns to login and the menu needs a login again
			page = web.post("/app/login/", form("commandAction", "login", "password", "password1"));
			assertTrue(page.isScreen("top1000"), page.toString());
			page = web.get("/app/logout/");
			assertTrue(page.isScreen("lin1000"), page.toString());
			page = web.get("/app/top/");
			assertTrue(page.isScreen("lin1000"), page.toString());

			// password reset with the keyword: a wrong keyword is refused, the right one sets the password
			page = web.post("/app/setup_reset/", form("commandAction", "save", "keyword", "red", "pass1", "password3", "pass2", "password3"));
			assertTrue(page.isScreen("sup2000") && page.body.contains("キーワードが一致していません。"), page.toString());
			page = web.post("/app/setup_reset/", form("commandAction", "save", "keyword", "blue", "pass1", "password3", "pass2", "password3"));
			assertTrue(page.isScreen("lin1000"), page.toString());
			page = web.post("/app/login/", form("commandAction", "login", "password", "password1"));
			assertTrue(page.body.contains("パスワードが違います。"), page.toString());
			page = web.post("/app/login/", form("commandAction", "login", "password", "password3"));
			assertTrue(page.isScreen("top1000"), page.toString());
			// a query value holding a percent sign
			page = web.get("/app/top/?memo=100%25");
			assertTrue(page.isScreen("top1000"), page.toString());

			// a config written by an earlier install, with the plain SHA-256 of the password, still logs in
			connect = Files.readString(data.resolve("system/config/connect.json"));
			Files.writeString(data.resolve("system/config/connect.json"),
					connect.replaceAll("\"pwdHash\"\\s*:\\s*\"[^\"]*\"", "\"pwdHash\":\"" + DigestUtils.sha256Hex("password4") + "\""));
			page = web.post("/app/login/", form("commandAction", "login", "password", "password4"));
			assertTrue(page.isScreen("top1000"), page.toString());

			// with the update flag file present, login leads to the update screen
			Path flag = data.resolve("system/update.flg");
			Files.createDirectories(flag.getParent());
			Files.writeString(flag, "");
			page = web.get("/app/login/");
			// the rows of the loaded plug-ins show their state
			assertTrue(page.isScreen("sup3000") && page.body.contains("STARTED"), page.toString());
			page = web.get("/app/top/");
			assertTrue(page.isScreen("sup3000"), page.toString());
			// finishing the update removes the flag and leads back to login
			page = web.post("/app/setup_update/", form("commandAction", "save"));
			assertTrue(!Files.exists(flag));
			assertTrue(page.isScreen("lin1000"), page.toString());
		}
	}
}
