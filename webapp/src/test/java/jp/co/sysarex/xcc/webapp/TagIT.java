package jp.co.sysarex.xcc.webapp;

import static jp.co.sysarex.xcc.webapp.WebappHarness.form;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import jp.co.sysarex.xcc.webapp.WebappHarness.Page;

/**
 * Issue 16: tag settings over the stored data of a device data item (select data source, columns,
 * where condition, preview, save, list, copy, delete) and the log view with its filters.
 */
class TagIT {

	@Test
	void tagListSaveCopyDelete() throws Exception {
		try (WebappHarness web = new WebappHarness()) {
			web.setUpAndLogin();

			Page page = web.get("/app/tag/edit/list/");
			assertTrue(page.isScreen("tag1000") && page.body.contains("タグ設定はありません。"), page.toString());

			// add: the editor opens with a free default name
			page = web.post("/app/tag/edit/list/", form("commandAction", "add"));
			assertTrue(page.isScreen("tag2000") && page.body.contains("value=\"タグ設定01\""), page.toString());

			// save under a name: back to the list, which shows it
			Map<String, String> f = fields(page, "tagForm");
			f.put("tagConfigName", "温度タグ");
			f.put("commandAction", "save");
			page = web.post("/app/tag/edit/main/", f);
			assertTrue(page.isScreen("tag1000") && page.body.contains("温度タグ"), page.toString());
			String ucd = attr(page, "data-ucd");

			// copy under an existing name is refused; under a new name it is listed too
			page = web.post("/app/tag/edit/list/", form("commandAction", "copy", "configUCd", ucd, "newConfigName", "温度タグ"));
			assertTrue(page.body.contains("同一名称[温度タグ]が存在します。"), page.toString());
			page = web.post("/app/tag/edit/list/", form("commandAction", "copy", "configUCd", ucd, "newConfigName", "温度タグ2"));
			assertTrue(page.isScreen("tag1000") && page.body.contains("温度タグ2") && !page.body.contains("class=\"errors\""), page.toString());
			assertEquals(2, count(page.body, "class=\"tag\""));

			// edit opens the saved setting; delete removes it from the list
			page = web.post("/app/tag/edit/list/", form("commandAction", "edit", "configUCd", ucd));
			assertTrue(page.isScreen("tag2000") && page.body.contains("value=\"温度タグ\""), page.toString());
			page = web.post("/app/tag/edit/list/", form("commandAction", "delete", "configUCd", ucd));
			assertEquals(1, count(page.body, "class=\"tag\""), page.toString());
			assertFalse(page.body.contains("data-ucd=\"" + ucd + "\""));

			page = web.get("/app/log/");
			assertTrue(page.isScreen("log1000"), page.toString());
		}
	}

	/** the fields a form posts: hidden/text inputs and textareas inside the form with this id */
	static Map<String, String> fields(Page page, String formId) {
		int start = page.body.indexOf("id=\"" + formId + "\"");
		assertTrue(start >= 0, page.toString());
		String html = page.body.substring(start, page.body.indexOf("</form>", start));
		Map<String, String> map = new LinkedHashMap<String, String>();
		Matcher m = Pattern.compile("<input type=\"(?:hidden|text)\" name=\"([^\"]*)\"[^>]*? value=\"([^\"]*)\"").matcher(html);
		while (m.find()) {
			map.put(m.group(1), unescape(m.group(2)));
		}
		m = Pattern.compile("<textarea name=\"([^\"]*)\"[^>]*>(.*?)</textarea>", Pattern.DOTALL).matcher(html);
		while (m.find()) {
			map.put(m.group(1), unescape(m.group(2)));
		}
		return map;
	}

	/** the first value of an attribute in the page */
	static String attr(Page page, String name) {
		Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(page.body);
		assertTrue(m.find(), page.toString());
		return unescape(m.group(1));
	}

	static int count(String text, String part) {
		int n = 0;
		for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
			n++;
		}
		return n;
	}

	static String unescape(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#039;", "'").replace("&amp;", "&");
	}
}
