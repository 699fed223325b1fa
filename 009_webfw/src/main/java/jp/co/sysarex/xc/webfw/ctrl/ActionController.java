/*
 * Runs a web application's front controller: it starts up and shuts down the application, then
 * serves each request by resolving an action and command from the request path, running the
 * command and writing the returned ForwardMessage as a JSP forward, a redirect, binary data, XML
 * or the error page. The doInit variants must run before doProcess, since doProcess reads
 * configuration, action definitions and the task code from the managers they initialize. Requests
 * share state through the HTTP session: redirect stores the response bean under
 * "<redirectKey>.formBean" and appends fwRKey to the target URL, and the next doProcess reads that
 * key back to restore the bean. When the session copy is gone, doProcess falls back to a
 * SessionBean file under webfw.path.session/<sessionId>/<sessionKey>, written after an earlier
 * command ran.
 */
package jp.co.sysarex.xc.webfw.ctrl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Enumeration;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.xc.webfw.ctrl.command.ActionCommandInfo;
import jp.co.sysarex.xc.webfw.ctrl.command.ActionCommandProcessor;
import jp.co.sysarex.xc.webfw.ctrl.context.ContextParser;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.BinaryDataForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.JspForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.RedirectForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ValidateErrorForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.XMLDataForwardMessage;
import jp.co.sysarex.xc.webfw.log.XCWebFwLog;
import jp.co.sysarex.xc.webfw.util.FileUtil;
import jp.co.sysarex.xc.webfw.util.ObjectUtil;
import jp.co.sysarex.xc.webfw.util.XCGLang;

import org.apache.catalina.Wrapper;
import org.apache.catalina.core.StandardContext;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SystemUtils;

/**
 * Front controller: initializes the application, resolves actions and
 * commands for a request and writes the command's result to the response.
 */

public class ActionController {

	/**
	 * Class tag passed to every log call in this controller, paired with each method's METHODNAME.
	 */
	private static String CLASSNAME = ActionController.class.getName();

	/**
	 * Initializes the application from a servlet configuration.
	 *
	 * @param config
	 */
	public void doInit(ServletConfig config) {

		final String METHODNAME = "doInit";

		XCWebFwLog.log(CLASSNAME, METHODNAME, "======= APP INIT START =======");

		ServletContext context = config.getServletContext();
		// The application root is the context's real path, canonicalized before it is handed to
		// XCAppManager.init together with the context path.
		String path = context.getRealPath("/");
		File file = new File(path);
		try {

			// XCAppManager.init runs before getInstance and before the action and language
			// initializers, so all of them run after the root and context path are set.
			XCAppManager.init(file.getCanonicalPath(), context.getContextPath());

			XCAppManager.getInstance();

			// Load action definitions
			ActionManager.init();

			XCGLang.init();

		} catch (IOException e) {
			// An IOException from canonicalizing the path or from an initializer is only logged;
			// the steps after it in the try are skipped, and the END line is still written.
			XCWebFwLog.error(e);

		}

		XCWebFwLog.log(CLASSNAME, METHODNAME, "======= APP INIT END =======");

	}

	/**
	 * Initializes the application from a servlet context and starts it up.
	 *
	 * @param context
	 */
	public void doInit(ServletContext context) {

		final String METHODNAME = "doInit";

		XCWebFwLog.log(CLASSNAME, METHODNAME, "======= APP INIT START =======");

		boolean isWindows = SystemUtils.IS_OS_WINDOWS;

		String path = context.getRealPath("/");
		File file = new File(path);
		try {

			XCAppManager.init(file.getCanonicalPath(), context.getContextPath());

			XCAppManager appMng = XCAppManager.getInstance();

			// Load action definitions
			ActionManager.init();

			XCGLang.init();

			// Unlike the ServletConfig variant, this one also starts the application with the
			// context, after the action definitions and language data are loaded.
			appMng.startup(context);

		} catch (IOException e) {
			XCWebFwLog.error(e);

		}

		XCWebFwLog.log(CLASSNAME, METHODNAME, "======= APP INIT END =======");

	}

	/**
	 * Shuts the application down.
	 * @param sce
	 */
	public void doDestroyed(ServletContextEvent sce) {

		final String METHODNAME = "doDestroyed";

		XCWebFwLog.log(CLASSNAME, METHODNAME, "======= APP DESTORY START =======");

		// Shutdown goes through the static XCAppManager; the event argument is not read.
		XCAppManager.shutdown();

		XCWebFwLog.log(CLASSNAME, METHODNAME, "======= APP DESTORY END =======");

	}



	/**
	 * Returns the first path segment when it is letters followed by digits and is itself followed
	 * by a slash. For example, "/abc123/menu/top" gives "abc123", while "/abc/menu" (no digits),
	 * "/ab12cd/x" (letters after the digits) and "/abc123" (no slash after it) give null. A null
	 * URL makes the matcher throw; doProcess catches that.
	 */
	public static String getCompanyCd(String requestUrl) {
		Pattern pattern = Pattern.compile("^[/]([A-Za-z]+[0-9]+)[/].*");
		final Matcher match = pattern.matcher(requestUrl);
		if( match.matches() ) {
			return match.group(1);
		}
		return null;
	}

	/**
	 * Action-Controller
	 *
	 * @param req
	 * @param res
	 */
	public void doProcess(HttpServletRequest req, HttpServletResponse res) throws UnsupportedEncodingException {
		// Passes a null wrapper, so the StandardContext lookup in the full overload starts from
		// the session cookie config.
		doProcess( req, res, null);
	}

	/**
	 * Action-Controller
	 * <p>
	 * Resolves the action and command for the request, executes the command
	 * and writes its result.
	 * </p>
	 *
	 * @param req
	 * @param res
	 * @param wrapper
	 */
	public void doProcess(HttpServletRequest req, HttpServletResponse res, Wrapper wrapper) throws UnsupportedEncodingException {

		final String METHODNAME = "doProcess";

		XCAppManager appMng = XCAppManager.getInstance();
		ActionManager actMng = ActionManager.getInstance();

		// The configured default log group is set first; a company code found in the path replaces
		// it below.
		String defaultGroupName = appMng.getAppConfig("logging.log4j2.defaultGroupName");
		if ( defaultGroupName != null ) {
			XCWebFwLog.setLogGroup(defaultGroupName);
		}

		// Use the company code from the path as log group
		try {
			// Any failure while deriving the company code is swallowed, so log grouping can never
			// stop the request.
			String requestUrl = appMng.getActionPath(req.getRequestURI());
			String companyCd = getCompanyCd(requestUrl);
			if ( companyCd != null ) {
				XCWebFwLog.setLogGroup(companyCd);
			}
		} catch(Exception e) {
		}


		// Resolve the StandardContext
		StandardContext standardContext = null;
		// Three lookups are tried in order: wrapper, session cookie config, MBean server factory.
		// Each one runs only if the earlier ones left the context null, and each one's exceptions
		// are swallowed. The result may stay null and is passed to the command as is.
		try {
			if ( wrapper != null ) {
				standardContext = ActionContextListener.getStandardContextFormWrapper(wrapper);
			}
		} catch(Exception e) {
		}
		try {
			if ( standardContext == null ) {
				standardContext = ActionContextListener.getStandardContextFormSessionCookieConfig(req.getServletContext());
			}
		} catch(Exception e) {
		}
		try {
			if ( standardContext == null ) {
				standardContext = ActionContextListener.getStandardContextFormMBeanServerFactory(req.getServletContext());
			}
		} catch(Exception e) {
		}

		XCWebFwLog.log(CLASSNAME, METHODNAME, "START");

		// The task bean gathers request, action, command and context details; it is logged and
		// shown on the error page when the command fails.
		String taskCd = appMng.getTaskCd();
		ActionTaskBean taskBean = new ActionTaskBean(taskCd);

		taskBean.addRequestStart(req);

		// The servlet API applies the character encoding only to parameters read after this call,
		// so it must come before the request context is built from the parameters below.
		req.setCharacterEncoding("UTF-8");

		String requestUrl = appMng.getActionPath(req.getRequestURI());
		ActionInfo actionInfo = actMng.getActionInfo(requestUrl);
		taskBean.addActionInfo(actionInfo);

		ActionCommandProcessor commandProcessor = ActionCommandProcessor.getInstance();

		// With no matching action, or no matching command below, the method returns at once. This
		// controller writes nothing to the response in that case.
		if ( actionInfo == null ) {
			return;
		}

		ActionCommandInfo commandInfo = actMng.getActionCommandInfo(actionInfo, requestUrl);
		taskBean.addActionCommandInfo(commandInfo);

		if ( commandInfo == null) {
			return;
		}

		ContextParser contextParser = ContextParser.getInstance();

		RequestContext requestCtx = contextParser.createRequestContext(actionInfo, commandInfo, req);
		taskBean.addRequestContext(requestCtx);

		ResponseContext responseCtx = contextParser.createResponseContext(req, res);

		// Restore the form bean handed over by a previous redirect
		String redirectKey = req.getParameter("fwRKey");
		if ( redirectKey != null && !"".equals(redirectKey) ) {
			XCWebFwLog.log(CLASSNAME, METHODNAME, "REDIRECT MSG:" + redirectKey);

			// An existing session is used; a new one is created only when the request context is
			// session-bound, so session may be null here.
			HttpSession session = req.getSession(requestCtx.isSession());

			FormBean formBean = null;
			if ( session != null ) {

				// The attribute name matches the one redirect stores: the key from fwRKey plus
				// ".formBean".
				formBean = (FormBean)session.getAttribute( redirectKey + ".formBean");

			}

			if ( formBean != null ) {

				// Refreshing the timestamp keeps this bean clear of the five-minute sweep that
				// redirect applies to beans of the same class.
				formBean.updateDate();

				requestCtx.setRequestBean(formBean);

			} else {

				// Strips the "RDK-" prefix to recover the session key that redirect used to build
				// the key. For example, "RDK-abc" becomes "abc", which names the session file
				// written for that key. The key is used only when it is a bare file name with no
				// "..", so the file stays inside this session's directory.
				String prevSessionKey = redirectKey.replace("RDK-", "");

				String sessionPath = appMng.getAppConfig("webfw.path.session");
				try {
					if ( sessionPath != null && session != null && session.getId() != null && prevSessionKey != null
							&& prevSessionKey.equals(new File(prevSessionKey).getName()) && !prevSessionKey.contains("..") ) {

						// Fall back to the session file written for the previous request
						String fileName = FileUtil.pathAppend(sessionPath, session.getId(), prevSessionKey);
						File file = new File(fileName);
						if ( file.exists() ) {
							// Content that is not a SessionBean is ignored; for a SessionBean, the
							// stored input bean becomes the request bean. Read errors are logged
							// and the request goes on without a restored bean.
							Object obj = ObjectUtil.readObject(file);
							if ( obj instanceof SessionBean) {
								SessionBean prevSession = (SessionBean) obj;
								requestCtx.setRequestBean( prevSession.inBean );

								XCWebFwLog.log(CLASSNAME, METHODNAME, "bean is not exist session, from FILE  " );
							}

						}
					}
				} catch (Exception e) {
					XCWebFwLog.error(e);
				}
			}

			XCWebFwLog.log(CLASSNAME, METHODNAME, "redirect formBean:" + formBean );

		}

		FormBean formBean = requestCtx.getRequestBean();
		try {

			if ( formBean != null) {

				// Serialize the current form bean for the next screen
				String prevFormBeanString = ObjectUtil.toString(formBean);
				req.setAttribute("fwPrevFormBeanString",  prevFormBeanString);

			}

			// Restore the previous screen's form bean sent with the request
			String serializableText = (String) requestCtx.getRequestMap("fwprevformbeanstring");
			if ( serializableText != null && !"".equals(serializableText) ) {

				try {
					FormBean prevFormBean = (FormBean) ObjectUtil.toObject( serializableText );
					formBean.setPrevFormBean(prevFormBean);
				} catch (Exception e) {
					XCWebFwLog.error(e);
				}

			}

		} catch (IOException e) {
			XCWebFwLog.error(e);
		}

		try {

			ForwardMessage forwardMessage = null;

			// Start and end are logged under the command class's name, so command timing appears
			// in that class's log lines.
			XCWebFwLog.info(commandInfo.commandClass.getName(), "doExecuteCommand", "START");
			forwardMessage = commandProcessor.doExecuteCommand(taskBean, actionInfo, commandInfo, requestCtx, responseCtx, standardContext);
			XCWebFwLog.info(commandInfo.commandClass.getName(), "doExecuteCommand", "END");

			XCWebFwLog.log(CLASSNAME, METHODNAME, "forwardMessage:" + forwardMessage );

			// Save input and output beans to a session file
			if (requestCtx.isSession()) {

				String sessionPath = appMng.getAppConfig("webfw.path.session");
				try {

					// The file is written unless the output bean or the action opts out. If
					// checking those flags throws, the code falls back to writing the file.
					boolean isCreateSessionFile = true;

					try {

						if ( forwardMessage.getFormBean() != null &&
							 forwardMessage.getFormBean().isNoSessionFile()
						   )
						{
							isCreateSessionFile = false;

						} else if ( actionInfo.isNoSessionFile() ) {

							isCreateSessionFile = false;

						}

					} catch(Exception ex) {
						isCreateSessionFile = true;
					}

					if ( isCreateSessionFile ) {
						HttpSession session = req.getSession(true);

						// Each session gets its own directory, created on first use. The file is
						// named by the request's session key and replaced on each request; the
						// redirect fallback above reads it back.
						sessionPath = FileUtil.pathAppend(sessionPath, session.getId());
						if ( !FileUtil.exists(sessionPath)) {
							FileUtil.mkdir(sessionPath);
						}

						SessionBean sessionBean = new SessionBean();
						sessionBean.sessionKey = requestCtx.getSessionKey();
						sessionBean.action = actionInfo;
						sessionBean.inBean = requestCtx.getRequestBean();
						sessionBean.outBean = forwardMessage.getFormBean();

						String fileName = FileUtil.pathAppend(sessionPath, sessionBean.sessionKey);
						File file = new File(fileName);
						if ( file.exists()) {
							file.delete();
						}

						ObjectUtil.writeObject(file, sessionBean);

					}

				} catch(Exception e) {
					XCWebFwLog.error(e);
				}
			}


			// The message type picks the output path. Each branch first stores the message's form
			// bean as the response bean, because the output methods read it from the response
			// context, not from the message.
			if ( forwardMessage instanceof JspForwardMessage ) {

				JspForwardMessage jspMsg = (JspForwardMessage) forwardMessage;

				responseCtx.setResponseBean(jspMsg.getFormBean());

				dispatch(requestCtx, responseCtx, (JspForwardMessage)forwardMessage);

			} else if ( forwardMessage instanceof RedirectForwardMessage ) {

				RedirectForwardMessage redirectMsg = (RedirectForwardMessage) forwardMessage;

				responseCtx.setResponseBean(redirectMsg.getFormBean());

				redirect(requestCtx, responseCtx, (RedirectForwardMessage)forwardMessage);

			} else if ( forwardMessage instanceof ValidateErrorForwardMessage ) {

				ValidateErrorForwardMessage validatErrorMsg = (ValidateErrorForwardMessage) forwardMessage;

				responseCtx.setResponseBean(validatErrorMsg.getFormBean());

				redirect(requestCtx, responseCtx, (RedirectForwardMessage)forwardMessage);

			}  else if ( forwardMessage instanceof BinaryDataForwardMessage ) {

				BinaryDataForwardMessage downloadMsg = (BinaryDataForwardMessage) forwardMessage;

				responseCtx.setResponseBean(downloadMsg.getFormBean());

				binaryOutput(requestCtx, responseCtx, (BinaryDataForwardMessage)forwardMessage);

			}   else if ( forwardMessage instanceof XMLDataForwardMessage ) {

				XMLDataForwardMessage xmlMsg = (XMLDataForwardMessage) forwardMessage;

				responseCtx.setResponseBean(xmlMsg.getFormBean());

				xmlOutput(requestCtx, responseCtx);

			} else if ( forwardMessage == null ) {
				XCWebFwLog.fatal(CLASSNAME, METHODNAME, "\u753b\u9762\u304c\u672a\u5b9a\u7fa9\u3067\u3059\u3002");

				taskBean.writeLog();

				errorPage( requestCtx, responseCtx, taskBean );
			}


		} catch (Exception e) {

			// Any exception from the command, the session file step or an output method is logged
			// with the task details and answered with the error page. A failure inside errorPage
			// is logged on its own, so the original exception is still logged after it.
			taskBean.writeLog();

			XCWebFwLog.fatal(CLASSNAME, METHODNAME, "----- COMMAND ERROR -----");

			try {
				errorPage( requestCtx, responseCtx, taskBean );
			} catch (Exception e1) {
				XCWebFwLog.error(e1);
			}

			XCWebFwLog.error(e);

		}

		// Reached on both the normal and the exception path, but not after the early returns for a
		// missing action or command.
		taskBean.release();

		XCWebFwLog.log(CLASSNAME, METHODNAME, "END");

	}

	/**
	 * Forwards the request to the view of the message.
	 * @param requestContext
	 * @param responseContext
	 * @param forwardMessage
	 * @throws Exception
	 */
	public void dispatch( RequestContext requestContext, ResponseContext responseContext, JspForwardMessage forwardMessage ) throws Exception {

		final String METHODNAME = "dispatch";

		XCWebFwLog.log(CLASSNAME, METHODNAME, "START");

		HttpServletRequest request = requestContext.getRequest();

		HttpServletResponse response = responseContext.getResponse();

		try {

			RequestDispatcher requestDispatcher = null;
			String viewName = forwardMessage.getViewName();

			XCWebFwLog.log(CLASSNAME, METHODNAME, "viewName:" + viewName );

			// The view name is used as a context-relative dispatcher path. The view gets the
			// response bean, its error map and the request context as request attributes.
			requestDispatcher = request.getRequestDispatcher(viewName);

			FormBean formBean = responseContext.getResponseBean();

			request.setAttribute("formBean", formBean);

			request.setAttribute("errorMap", formBean.getErrorMap());

			request.setAttribute("requestContext", requestContext);

			// If the response bean is null, getErrorMap throws first; the catch logs it and no
			// forward happens.
			requestDispatcher.forward(request, response);

			XCWebFwLog.log(CLASSNAME, METHODNAME, "forward");

		} catch (Exception e) {
			 XCWebFwLog.error(e);
		}

		XCWebFwLog.log(CLASSNAME, METHODNAME, "END");
	}

	/**
	 * Redirects to the path of the message, handing the form bean over through the session.
	 * @param requestContext
	 * @param responseContext
	 * @param forwardMessage
	 * @throws Exception
	 */
	public void redirect( RequestContext requestContext, ResponseContext responseContext, RedirectForwardMessage forwardMessage ) throws Exception {

		final String METHODNAME = "redirect";

		XCWebFwLog.log(CLASSNAME, METHODNAME, "START");

		HttpServletRequest request = requestContext.getRequest();

		HttpServletResponse response = responseContext.getResponse();

		// Disable caching
		response.setDateHeader("Expires",0);
		response.setHeader("Pragma","no-cache");
		response.setHeader("Cache-Control","private");

		response.addHeader("Cache-Control","no-cache");
		response.addHeader("Cache-Control","no-store");
		response.addHeader("Cache-Control","max-age=0");

		try {

			String redirectPath = forwardMessage.getRedirectPath();

			XCWebFwLog.log(CLASSNAME, METHODNAME, "redirectPath:" + redirectPath );

			FormBean formBean = responseContext.getResponseBean();

			// A random key is the default. When the bean has a session key, the key becomes "RDK-"
			// plus that session key, which lets doProcess find the matching session file if the
			// session attribute is gone.
			String redirectKey = "RDK-" + UUID.randomUUID().toString();

			HttpSession session = request.getSession(requestContext.isSession());
			if ( session != null ) {

				if ( formBean != null ) {

					if ( formBean.getSessionKey() != null ) {
						redirectKey = "RDK-" + formBean.getSessionKey();
					}

					// Remove stale beans of the same class from the session
					Enumeration<String> sessAttrNames = session.getAttributeNames();
					while (sessAttrNames.hasMoreElements()) {
						String sessionKey = sessAttrNames.nextElement();
						Object sessionBean = session.getAttribute(sessionKey);

						if (sessionBean != null) {

							if( sessionBean.getClass().getName().equals(formBean.getClass().getName())
								&& sessionBean instanceof FormBean  ) {

								Date updateDate = ((FormBean) sessionBean).getUpdateDate();

								// Older than 5 minutes
								if (new Date().getTime() - updateDate.getTime() > 5*60*1000 ) {
									session.removeAttribute(sessionKey);
								}
							}
						}
					}

					// The bean's own timestamp is refreshed after the sweep, so the copy stored
					// next starts a fresh five-minute window.
					formBean.updateDate();

				}

				// With a null bean, the servlet API treats setAttribute(name, null) as removing
				// the attribute, so nothing is left to restore.
				session.setAttribute( redirectKey + ".formBean", formBean);

				if ( formBean != null ) {
					formBean.setRedirectKey(redirectKey);
				}

				XCWebFwLog.log(CLASSNAME, METHODNAME, "redirectKey:" + redirectKey );
			}

			// Append the redirect key
			if ( redirectPath.indexOf("?") != -1) {
				if ( formBean != null ) {
					redirectPath = redirectPath + "&fwRKey=" + redirectKey;
				}
			} else {
				if ( formBean != null ) {
					redirectPath = redirectPath + "?fwRKey=" + redirectKey;
				}

			}

			XCAppManager appMng = XCAppManager.getInstance();
			String xcgRedirectPath = appMng.getAppConfig("webfw.redirect.path");

			XCWebFwLog.log(CLASSNAME, METHODNAME, "**********************************************" );
			XCWebFwLog.log(CLASSNAME, METHODNAME, "* \u25bc \u30ea\u30c0\u30a4\u30ec\u30af\u30c8\u5185\u5bb9 \u25bc *" );

			XCWebFwLog.log(CLASSNAME, METHODNAME, "getPathInfo:" + request.getPathInfo() );
			XCWebFwLog.log(CLASSNAME, METHODNAME, "getPathTranslated:" + request.getPathTranslated() );
			XCWebFwLog.log(CLASSNAME, METHODNAME, "getContextPath:" + request.getContextPath() );
			XCWebFwLog.log(CLASSNAME, METHODNAME, "getRequestURI:" + request.getRequestURI() );
			XCWebFwLog.log(CLASSNAME, METHODNAME, "getRequestURL:" + request.getRequestURL() );
			XCWebFwLog.log(CLASSNAME, METHODNAME, "getServletPath:" + request.getServletPath() );

			XCWebFwLog.log(CLASSNAME, METHODNAME, "xcgRedirectPath:" + xcgRedirectPath );
			XCWebFwLog.log(CLASSNAME, METHODNAME, "redirectPath:" + redirectPath );

			XCWebFwLog.log(CLASSNAME, METHODNAME, "* \u25b2 \u30ea\u30c0\u30a4\u30ec\u30af\u30c8\u5185\u5bb9 \u25b2 *" );
			XCWebFwLog.log(CLASSNAME, METHODNAME, "**********************************************" );

			// webfw.redirect.path chooses how the target is made. Null keeps the path as built.
			// "[location]" prefixes a base URL taken from the session attribute
			// xcg.redirect.location. "[relation]" rewrites an absolute path into one with "../"
			// steps. Any other value is used as the base URL.
			if ( xcgRedirectPath != null ) {

				if ( "[location]".equals(xcgRedirectPath) ) {

					// Base URL taken from the session
					String url = (String)session.getAttribute("xcg.redirect.location");
					if ( url != null ) {

						// A trailing slash is trimmed from the base. A path without a leading
						// slash is then given "./", so it takes the branch that resolves it
						// against the request path's directory. For example, with base "B/",
						// request path "/x/menu.do" and target "list.do", the result is
						// "B/x/./list.do".
						if ( url.endsWith("/") ) {
							url = url.substring(0, url.length() - 1);
						}

						if ( !redirectPath.startsWith("/") ) {
							redirectPath = "./" + redirectPath;
						}

						if ( !redirectPath.startsWith("../") && !redirectPath.startsWith("./") ) {
							redirectPath = url + redirectPath;
						} else {

							// Relative path: resolve against the request's directory
							String requestPath = requestContext.getRequestPath();

							redirectPath = url + requestPath.substring(0, requestPath.lastIndexOf("/")) + "/" + redirectPath;

						}
					}

				} else if ( "[relation]".equals(xcgRedirectPath) ) {

					// Turn an absolute path into one relative to the request
					if ( redirectPath.startsWith("/") ) {
						redirectPath = "." + redirectPath;

						String requestPath = requestContext.getRequestPath();

						requestPath = requestPath.replace("/xcent", "");
						redirectPath = redirectPath.replace("/xcent", "");

						requestPath = requestPath.substring(0, requestPath.lastIndexOf("/") - 1);


						String[] paths = requestPath.split("/");
						int rootCnt =  paths.length - 1;
						for ( int i = 0; i < rootCnt; i++ ) {
							redirectPath = "../" + redirectPath;
						}

					}

				} else {

					// Configured base URL
					String url = xcgRedirectPath;

					if ( url.endsWith("/") ) {
						url = url.substring(0, url.length() - 1);
					}

					if ( !redirectPath.startsWith("../") && !redirectPath.startsWith("./") ) {
						redirectPath = url + redirectPath;
					} else {

						// Relative path: resolve against the request's directory
						String requestPath = requestContext.getRequestPath();

						redirectPath = url + requestPath.substring(0, requestPath.lastIndexOf("/")) + "/" + redirectPath;

					}
				}
			}

			XCWebFwLog.log(CLASSNAME, METHODNAME, "send > redirectPath:" + redirectPath );
			// The encoded form is only logged; sendRedirect receives the raw path.
			XCWebFwLog.log(CLASSNAME, METHODNAME, "send > redirectPath:" + response.encodeRedirectURL(redirectPath));


			response.sendRedirect(redirectPath);

			XCWebFwLog.log(CLASSNAME, METHODNAME, "forward");

		} catch (Exception e) {
			 XCWebFwLog.error(e);
		}

		XCWebFwLog.log(CLASSNAME, METHODNAME, "END");
	}

	/**
	 * Writes binary data or a file to the response.
	 * @param requestContext
	 * @param responseContext
	 * @param forwardMessaget
	 */
	public void binaryOutput( RequestContext requestContext, ResponseContext responseContext, BinaryDataForwardMessage forwardMessaget ) {

		final String METHODNAME = "binaryOutput";

		XCWebFwLog.log(CLASSNAME, METHODNAME, "START");

		HttpServletResponse response = responseContext.getResponse();

		try {

			// Three cases follow. With no file and no file name, the bean's bytes are sent inline.
			// With a file, the file is streamed. With only a file name, the bytes are sent as an
			// attachment with that name.
			BinaryDataFormBean binaryBean = (BinaryDataFormBean) responseContext.getResponseBean();

			ServletOutputStream stream = response.getOutputStream();

			String contentType = binaryBean.getContentType();

			if ( binaryBean.getFile() == null &&
				 ( binaryBean.getFileName() == null || "".equals(binaryBean.getFileName()) )
			   ) {

				// Inline binary data
				byte[] binaryData = binaryBean.getBinaryData();

				response.setStatus(binaryBean.getResponseCode());

				response.setContentType(contentType);

				// A content range on the bean also adds Accept-Ranges: bytes, so partial responses
				// can be sent with a status such as 206 taken from the bean.
				if ( binaryBean.getContentRange() != null ) {
					response.setHeader("Accept-Ranges", "bytes");

					response.setHeader("Content-Range", binaryBean.getContentRange());
				}

				// Null data sends Content-Length 0 and no body.
				if ( binaryData == null ) {
					response.setHeader("Content-Length", String.valueOf(0));
				} else {
					response.setHeader("Content-Length", String.valueOf(binaryData.length));
					stream.write(binaryData);
				}

				stream.flush();

			} else if ( binaryBean.getFile() != null ) {

				// File download
				response.setStatus(binaryBean.getResponseCode());

				response.setContentType(contentType);

				File file = binaryBean.getFile();
				int size = (int) file.length();


				// For a 304 status only the status and content type are set; the file is neither
				// opened nor sent.
				if ( binaryBean.getResponseCode() != 304 ) {

					FileInputStream fileInputStream = new FileInputStream(file);

					if ( binaryBean.getFileName() != null &&
						  ! "".equals(binaryBean.getFileName())) {

						String fileName = binaryBean.getFileName();
						// URLEncoder uses form encoding, which turns spaces into "+". Replacing
						// "+" with "%20" gives the percent encoding that filename* expects. For
						// example, "a b.txt" becomes "a+b.txt" and then "a%20b.txt", giving the
						// header "attachment; filename*=UTF-8'ja'a%20b.txt".
						fileName = URLEncoder.encode(fileName, "UTF-8");
						fileName = fileName.replace("+", "%20");

						response.setHeader( "Content-Disposition", "attachment; filename*=UTF-8'ja'" + fileName );
					}

					response.setContentLength(size);

					copyStream(fileInputStream, stream);

					fileInputStream.close();

				}


			} else {

				// Binary data as an attachment with a Shift_JIS file name
				String encode = "Shift_JIS";

				byte[] binaryData = binaryBean.getBinaryData();

				response.setStatus(binaryBean.getResponseCode());

				response.setContentType(contentType);

				// The Shift_JIS bytes of the name are re-read as ISO8859_1, so each byte becomes
				// one header character. The client therefore receives the raw Shift_JIS bytes of
				// the name.
				response.setHeader( "Content-Disposition", "attachment; filename=\"" + new String(binaryBean.getFileName().getBytes( encode), "ISO8859_1") + "\"");

				response.setHeader("Content-Length", String.valueOf(binaryData.length));

				stream.write(binaryData);
				stream.flush();

			}

		} catch ( SocketException e ) {

			// Client cancelled the download
			XCWebFwLog.log(CLASSNAME, METHODNAME, "Socket Exception Download Cancel");

			XCWebFwLog.error(e);

		} catch (IOException e) {

			XCWebFwLog.log(CLASSNAME, METHODNAME, "IO Exception");
			XCWebFwLog.error(e);

		}

		XCWebFwLog.log(CLASSNAME, METHODNAME, "END");

	}

    /**
     * Copies the input stream to the output stream.
     */
    private void copyStream( InputStream in, OutputStream out) throws IOException
    {
        // IOUtils.copy reads until end of stream; neither stream is closed here, so the caller
        // owns both.
        IOUtils.copy(in, out);
    }

    /**
	 * Writes the XML string of the response bean to the response.
	 * @param requestContext
	 * @param responseContext
	 */
	private void xmlOutput(RequestContext requestContext, ResponseContext responseContext) {

		final String METHODNAME = "xmlOutput";

		XCWebFwLog.log(CLASSNAME, METHODNAME, "START");

		HttpServletResponse response = responseContext.getResponse();

		// Caching is disabled only when no ETag has been set on the response already, so a
		// response with an ETag stays cacheable.
		if ( response.getHeader("ETag") == null  ) {

			// Disable caching unless an ETag is set
			response.setDateHeader("Expires",0);
			response.setHeader("Pragma","no-cache");
			response.setHeader("Cache-Control","private");

			response.addHeader("Cache-Control","no-cache");
			response.addHeader("Cache-Control","no-store");
			response.addHeader("Cache-Control","max-age=0");

		}
		try {

			XMLDataFormBean xmlBean = (XMLDataFormBean) responseContext.getResponseBean();

			ServletOutputStream stream = response.getOutputStream();

			String contentType = xmlBean.getContentType();

			String xmlString = xmlBean.getXmlString();

			// A null or empty XML string writes nothing and leaves the status as it is.
			if ( xmlString != null && ! "".equals(xmlString)) {

				response.setStatus(HttpServletResponse.SC_OK);

				response.setContentType(contentType);

				// Content-Length counts UTF-8 bytes, not characters; a three-character string of
				// non-ASCII text can take nine bytes.
				byte[] binaryData = xmlString.getBytes("UTF-8");
				response.setHeader("Content-Length", String.valueOf(binaryData.length));

				stream.write(binaryData);
				stream.flush();

			}

		} catch ( SocketException e ) {

			// Client cancelled the download
			XCWebFwLog.log(CLASSNAME, METHODNAME, "Socket Exception Download Cancel");

			XCWebFwLog.error(e);

		} catch (IOException e) {

			XCWebFwLog.log(CLASSNAME, METHODNAME, "IO Exception");
			XCWebFwLog.error(e);

		}

		XCWebFwLog.log(CLASSNAME, METHODNAME, "END");

	}



	/**
	 * Forwards to the common error page.
	 * @param requestContext
	 * @param responseContext
	 * @param taskBean
	 * @throws Exception
	 */
	public void errorPage(RequestContext requestContext, ResponseContext responseContext, ActionTaskBean taskBean) throws Exception {

		final String METHODNAME = "errorPage";

		XCWebFwLog.log(CLASSNAME, METHODNAME, "START");

		HttpServletRequest request = requestContext.getRequest();

		HttpServletResponse response = responseContext.getResponse();

		response.setDateHeader("Expires",0);
		response.setHeader("Pragma","no-cache");
		response.setHeader("Cache-Control","private");

		response.addHeader("Cache-Control","no-cache");
		response.addHeader("Cache-Control","no-store");
		response.addHeader("Cache-Control","max-age=0");



		try {

			RequestDispatcher requestDispatcher = null;
			// The error view is a fixed path; it gets the task bean as a request attribute so it
			// can show the request, action and command details.
			String viewName = "/jsp/common/error.jsp";

			requestDispatcher = request.getRequestDispatcher(viewName);

			request.setAttribute("taskBean", taskBean);

			// If the response is already committed, the servlet API's forward throws
			// IllegalStateException; the catch below only logs it.
			requestDispatcher.forward(request, response);

			XCWebFwLog.log(CLASSNAME, METHODNAME, "forward");

		} catch (Exception e) {
			 XCWebFwLog.error(e);
		}

		XCWebFwLog.log(CLASSNAME, METHODNAME, "END");
	}



}
