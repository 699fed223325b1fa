package jp.co.sysarex.xc.webfw.ctrl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jp.co.sysarex.common.XCEventProcess;
import jp.co.sysarex.xc.webfw.ctrl.command.ActionCommand;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;

/**
 * Loads an action XML into ActionManager and sends requests through FrontCtrlManageServlet's
 * ActionController: a JSP forward, a redirect with its fwRKey, a binary response and an unknown path.
 */
public class ActionControllerTest {

	/**
	 * Includes 0 and 0xFF, so any text conversion on the way out would change the bytes.
	 */
	private static final byte[] BINARY = { 0, 1, 2, (byte) 0xFF };

	@TempDir
	Path tmp;

	@Test
	void requestsComeOutAsActionControllerWritesThem() throws Exception {
		File webapp = tmp.resolve("webapp").toFile();
		File webInf = new File(webapp, "WEB-INF");
		webInf.mkdirs();
		// Backslashes become "/" because a backslash is an escape character in properties files.
		String work = tmp.resolve("work").toString().replace('\\', '/');
		Files.write(new File(webInf, "application.properties").toPath(), (
				"webfw.event.class=" + TestEventProcess.class.getName() + "\n"
				+ "webfw.path.session=" + work + "/session\n"
				+ "webfw.path.error=" + work + "/error\n"
				+ "webfw.upload.temp=" + work + "/upload\n"
				+ "webfw.upload.max=1048576\n"
				+ "xcg.default.uriencoding=utf8\n").getBytes(StandardCharsets.ISO_8859_1));
		// unescaped '&' as ModelManager may generate it
		Files.write(new File(webInf, "action.xml").toPath(), (
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<actionlist>\n"
				+ "<action id=\"test.page\">\n"
				+ "<path>/app/test/</path>\n"
				+ "<bean>" + TestBean.class.getName() + "</bean>\n"
				+ "<command>\n"
				+ "<default>" + PageCommand.class.getName() + "</default>\n"
				+ "<go sync=\"true\" syncname=\"test\">" + GoCommand.class.getName() + "</go>\n"
				+ "<bin>" + BinCommand.class.getName() + "</bin>\n"
				+ "</command>\n"
				+ "<view><page>/jsp/test/page.jsp</page><commonerror>/jsp/common/error.jsp?a=1&b=2</commonerror></view>\n"
				+ "</action>\n</actionlist>\n").getBytes(StandardCharsets.UTF_8));

		// Port 0 lets the OS choose a free port, which is read back after start. The address
		// setting binds the connector to loopback only.
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(tmp.resolve("tomcat").toString());
		tomcat.setPort(0);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		Context ctx = tomcat.addContext("/xcent", webapp.getAbsolutePath());
		ctx.setPrivileged(true);
		ctx.addApplicationListener(ActionContextListener.class.getName());
		Wrapper front = Tomcat.addServlet(ctx, "FrontCtrl", FrontCtrlManageServlet.class.getName());
		// Loading at startup creates the servlet before the first request.
		front.setLoadOnStartup(1);
		ctx.addServletMappingDecoded("/app/*", "FrontCtrl");
		// stands in for the JSP: shows the forwarded path and the form bean
		Tomcat.addServlet(ctx, "jsp", new JspStub());
		ctx.addServletMappingDecoded("/jsp/*", "jsp");
		tomcat.start();
		try {
			// getLocalPort gives the port actually bound, since 0 was requested.
			String base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort();

			// The sub-path "go" after "/app/test/" resolves to the same action, matching the go
			// command element.
			assertNotNull(ActionManager.getInstance().getActionInfo("/app/test/go"));

			// JSP forward
			HttpURLConnection page = open(base + "/xcent/app/test/", null);
			assertEquals(200, page.getResponseCode());
			// The default command leaves the bean untouched, so message is still null.
			assertEquals("view=/jsp/test/page.jsp message=null", body(page));

			// redirect with its fwRKey; following it brings the form bean back from the session
			HttpURLConnection go = open(base + "/xcent/app/test/go", null);
			assertEquals(302, go.getResponseCode());
			String location = go.getHeaderField("Location");
			// Location can be absolute or start with the context path. Either form must carry
			// fwRKey, whose value is "RDK-" followed by hex digits and hyphens.
			assertTrue(location.matches("(http://127\\.0\\.0\\.1:\\d+)?/xcent/app/test/\\?fwRKey=RDK-[0-9a-f-]+"), location);
			// Only the "name=value" part of the cookie is kept, so the next request joins the same
			// session.
			String cookie = go.getHeaderField("Set-Cookie").split(";")[0];
			HttpURLConnection back = open(location.startsWith("/") ? base + location : location, cookie);
			assertEquals(200, back.getResponseCode());
			// "fromRedirect" was set by GoCommand before the redirect, so seeing it here shows the
			// bean came back through the session.
			assertEquals("view=/jsp/test/page.jsp message=fromRedirect", body(back));

			// binary response
			HttpURLConnection bin = open(base + "/xcent/app/test/bin", null);
			assertEquals(200, bin.getResponseCode());
			assertEquals("application/octet-stream", bin.getContentType());
			// The body must match BINARY byte for byte.
			assertArrayEquals(BINARY, bin.getInputStream().readAllBytes());

			// unknown path: ActionController writes nothing
			HttpURLConnection none = open(base + "/xcent/app/nothing/", null);
			assertEquals(200, none.getResponseCode());
			// A path with no action still gets 200, and the body is empty.
			assertEquals("", body(none));
		} finally {
			// Stopped and destroyed in finally so the port and threads are released even when an
			// assertion fails.
			tomcat.stop();
			tomcat.destroy();
		}
	}

	private static HttpURLConnection open(String url, String cookie) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so the 302 status and the Location header can be checked
		// directly.
		con.setInstanceFollowRedirects(false);
		if (cookie != null) {
			con.setRequestProperty("Cookie", cookie);
		}
		return con;
	}

	/**
	 * Decodes the body as UTF-8 to match the stub's charset and closes the stream afterwards.
	 */
	private static String body(HttpURLConnection con) throws IOException {
		try (InputStream in = con.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public static class TestEventProcess extends XCEventProcess {
	}

	public static class TestBean extends FormBean {
		private static final long serialVersionUID = 1L;
		private String message = null;

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}
	}

	/**
	 * Each command returns null from doValidate, and the responses show doExecute still runs after
	 * that.
	 */
	public abstract static class TestCommand extends ActionCommand {
		@Override
		public ForwardMessage doValidate(RequestContext requestContext, ResponseContext responseContext,
				FormBean form, ErrorMap errorMap, ForwardMessageManager messageManager) {
			return null;
		}
	}

	public static class PageCommand extends TestCommand {
		@Override
		public ForwardMessage doExecute(RequestContext requestContext, ResponseContext responseContext,
				FormBean form, ForwardMessageManager messageManager) {
			// "page" matches the page element in action.xml, which resolves to
			// "/jsp/test/page.jsp".
			return messageManager.getJspForwardMessage("page", form);
		}
	}

	public static class GoCommand extends TestCommand {
		@Override
		public ForwardMessage doExecute(RequestContext requestContext, ResponseContext responseContext,
				FormBean form, ForwardMessageManager messageManager) {
			((TestBean) form).setMessage("fromRedirect");
			// Sets the message first so it can be seen after the redirect, when the default
			// command shows the page.
			return messageManager.getRedirectForwardMessage("/app/test/", form);
		}
	}

	public static class BinCommand extends TestCommand {
		@Override
		public ForwardMessage doExecute(RequestContext requestContext, ResponseContext responseContext,
				FormBean form, ForwardMessageManager messageManager) {
			// This is a new bean, not the action's form bean; it is the only thing the binary
			// response is built from.
			BinaryDataFormBean binaryBean = new BinaryDataFormBean();
			binaryBean.setContentType(BinaryDataFormBean.MimeType.APPLICATION_OCTET_STREAM.getType());
			binaryBean.setBinaryData(BINARY);
			return messageManager.getBinaryDataForwardMessage(binaryBean);
		}
	}

	public static class JspStub extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
			TestBean bean = (TestBean) req.getAttribute("formBean");
			res.setContentType("text/plain; charset=UTF-8");
			// Removing the context path turns "/xcent/jsp/test/page.jsp" into
			// "/jsp/test/page.jsp". The bean is the request attribute "formBean".
			res.getWriter().print("view=" + req.getRequestURI().substring(req.getContextPath().length()) + " message=" + bean.getMessage());
		}
	}
}
