/*
 * Drives the webapp through HtmlUnit's Chrome emulation with CSS turned off. The constructor logs
 * in first, and the WebClient keeps the session for every later call. Each open or click replaces
 * page, so fill, select, value and find always act on the latest page. The setters return this so
 * that steps chain. find throws an AssertionError naming the selector, the URL and the page text
 * when nothing matches.
 */
package jp.co.sysarex.xcc.webapp;

import java.io.IOException;

import org.htmlunit.BrowserVersion;
import org.htmlunit.WebClient;
import org.htmlunit.html.DomElement;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.html.HtmlSelect;
import org.htmlunit.html.HtmlTextArea;

/**
 * A browser (HtmlUnit) on the webapp, logged in a session of its own: it runs the screens' own
 * JavaScript, so that a form is posted as the page builds it from the fields a user fills.
 */
final class Browser implements AutoCloseable {

	private final WebappHarness web;
	private final WebClient client = new WebClient(BrowserVersion.CHROME);
	/** the page the browser is on */
	HtmlPage page;

	Browser(WebappHarness web) throws IOException {
		this.web = web;
		client.getOptions().setCssEnabled(false);
		// The login has to come first; without it, every other path opened by this browser would
		// not be logged in.
		open("/app/login/").fill("input[name=password]", WebappHarness.PASSWORD).click("button[type=submit]");
	}

	/** goes to the path (with its query) under the webapp */
	Browser open(String path) throws IOException {
		page = client.getPage(web.uri(path).toURL());
		return this;
	}

	/** types the value into the input or textarea (its text replaced) */
	Browser fill(String css, String value) {
		// Anything that is not a textarea is cast to HtmlInput, so a select passed here ends in a
		// ClassCastException; use select for those.
		DomElement e = find(css);
		if (e instanceof HtmlTextArea) {
			((HtmlTextArea) e).setText(value);
		} else {
			((HtmlInput) e).setValue(value);
		}
		return this;
	}

	/** chooses the option of that value */
	Browser select(String css, String value) {
		((HtmlSelect) find(css)).setSelectedAttribute(value, true);
		return this;
	}

	/** clicks the element (a button submits its form as the page's script prepares it) */
	Browser click(String css) throws IOException {
		// The page the click leads to, such as the next screen after a submit, becomes the current
		// page.
		page = ((HtmlElement) find(css)).click();
		return this;
	}

	/** the value of an input, textarea or select */
	String value(String css) {
		DomElement e = find(css);
		if (e instanceof HtmlTextArea) return ((HtmlTextArea) e).getText();
		// Only the first selected option is read; a multi-select gives just that one value.
		if (e instanceof HtmlSelect) return ((HtmlSelect) e).getSelectedOptions().get(0).getValueAttribute();
		return ((HtmlInput) e).getValue();
	}

	/** the screen id (body id) of the page */
	String screen() {
		return page.getBody().getId();
	}

	/** the page's text as shown */
	String text() {
		return page.asNormalizedText();
	}

	DomElement find(String css) {
		DomElement e = page.querySelector(css);
		if (e == null) throw new AssertionError("no " + css + " on " + page.getUrl() + "\n" + text());
		return e;
	}

	@Override
	public void close() {
		client.close();
	}
}
