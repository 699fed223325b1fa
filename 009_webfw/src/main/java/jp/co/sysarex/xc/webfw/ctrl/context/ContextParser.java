/*
 * Builds the per-request context for an action call. createRequestContext copies the action and
 * command metadata into a new RequestContext and captures a raw XML or JSON body. It then collects
 * parameters through the servlet parameter API or, for multipart posts, through
 * commons-fileupload, which writes uploaded files to a temp directory. The collected map is bound
 * into a FormBean. The FormBean's parsed FormBeanInfo is cached per bean name in the one shared
 * instance, so that cache is accessed under a lock. createResponseContext only wraps the servlet
 * response.
 */
package jp.co.sysarex.xc.webfw.ctrl.context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.Normalizer;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.xc.webfw.ctrl.ActionInfo;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.FormBeanInfo;
import jp.co.sysarex.xc.webfw.ctrl.FormBeanParser;
import jp.co.sysarex.xc.webfw.ctrl.UploadFileBean;
import jp.co.sysarex.xc.webfw.ctrl.command.ActionCommandInfo;
import jp.co.sysarex.xc.webfw.log.XCWebFwLog;
import jp.co.sysarex.xc.webfw.util.FileUtil;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class ContextParser {
	private static String CLASSNAME = ContextParser.class.getName();

	/**
	 * Eager singleton; every caller of getInstance shares the same formBeanMap cache.
	 */
	private static ContextParser instance = new ContextParser();

	/**
	 * Parsed bean definitions keyed by actionInfo.beanName; shared by all request threads, so
	 * every access goes through synchronized(formBeanMap).
	 */
	private HashMap<String, FormBeanInfo> formBeanMap = new HashMap<String, FormBeanInfo>();

	private ContextParser() {
	}

	public static ContextParser getInstance() {
		return instance;
	}

	public RequestContext createRequestContext(
			ActionInfo actionInfo,
			ActionCommandInfo commandInfo,
			HttpServletRequest request) {
		final String METHODNAME = "createRequestContext";
		XCWebFwLog.log(CLASSNAME, METHODNAME, "START");

		XCAppManager appMng = XCAppManager.getInstance();

		RequestContext requestCtx = new RequestContext();
		// A new random UUID per call, later copied onto the FormBean, so each request carries its
		// own key.
		requestCtx.setSessionKey(UUID.randomUUID().toString());
		requestCtx.setRequest(request);
		requestCtx.setTaskCd(appMng.getTaskCd());
		requestCtx.setActionInfo(actionInfo);
		requestCtx.setRequestPath(request.getRequestURI());

		requestCtx.setActionId(actionInfo.id);
		requestCtx.setCommandClass(commandInfo.commandClass);
		requestCtx.setCommandName(commandInfo.name);
		requestCtx.setSession(actionInfo.isSession);

		try {
			String xForwardedFor1 = request.getHeader("x-forwarded-for1");
			String xForwardedFor2 = request.getHeader("x-forwarded-for2");
			// A header whose value is the literal "(null)" is treated like a missing one and
			// leaves the context field null.
			if (xForwardedFor1 != null && !"(null)".equals(xForwardedFor1)) {
				requestCtx.setxForwardedFor1(xForwardedFor1);
			}
			if (xForwardedFor2 != null && !"(null)".equals(xForwardedFor2)) {
				requestCtx.setxForwardedFor2(xForwardedFor2);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		String contentsType = request.getHeader("Content-Type");
		XCWebFwLog.log(CLASSNAME, METHODNAME, "contentsType:" + contentsType);
		if (contentsType != null) {
			contentsType = contentsType.toLowerCase();
			// The header is lower-cased and matched by substring, so "Text/XML; charset=UTF-8" is
			// taken as XML.
			if (contentsType.indexOf("text/xml") != -1) {
				// XML送信(POST)．XML文字列を取り出して，フレームワークに渡す
				try {
					BufferedReader inXML = request.getReader();
					StringBuilder sb = new StringBuilder();
					String line;
					while ((line = inXML.readLine()) != null) {
						// readLine strips line terminators and none are appended here, so XML
						// lines are joined with no separator; the JSON branch below appends "\n"
						// after each line instead.
						sb.append(line);
					}
					requestCtx.setXmlString(sb.toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if (contentsType.indexOf("application/json") != -1) {
				// JSON送信(POST)．JSON文字列を取り出して，フレームワークに渡す
				try {
					BufferedReader inJSON = request.getReader();
					StringBuilder sb = new StringBuilder();
					String line;
					while ((line = inJSON.readLine()) != null) {
						sb.append(line + "\n");
					}
					requestCtx.setJsonString(sb.toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// マルチパートフォームのPOSTでない場合は
		// 通常のHttpServletRequest#getParameterで送信データ取得
		if (ServletFileUpload.isMultipartContent(request) == false) {

			XCWebFwLog.log(CLASSNAME, METHODNAME, "送信データ解析");

			// getParameter returns only the first value of a repeated name, so one value per name
			// reaches the map.
			Enumeration<?> names = request.getParameterNames();
			String method = request.getMethod();
			if (method != null) {
				method = method.toLowerCase();
			} else {
				// A null method is treated as GET and takes the decoding branch.
				method = "get";
			}

			while (names.hasMoreElements()) {
				String name = (String) names.nextElement();
				String value = null;
				if ("post".equals(method)) {
					// POSTの場合
					// POSTパラメータをUnicodeの正準合成(NFC)に正規化する.
					value = request.getParameter(name);
					// Mac(UTF-8NFD)
					value = Normalizer.normalize(value, Normalizer.Form.NFC);
				} else {
					// GETの場合
					try {
						value = request.getParameter(name);
						String defaultURIEncoding = appMng.getAppConfig("xcg.default.uriencoding");
						// GET values are decoded again after the container has decoded them. With
						// "utf8", unset or any other setting they are URL-decoded as UTF-8, so
						// "a+b" becomes "a b". With "iso-8859-1" they are re-read as UTF-8 bytes.
						if (defaultURIEncoding != null && "utf8".equals(defaultURIEncoding.toLowerCase())) {
							// URIエンコードが設定でutf8の場合
							if (value != null) {
								value = URLDecoder.decode(value, "utf-8");
							}
						} else if (defaultURIEncoding != null && "iso-8859-1".equals(defaultURIEncoding.toLowerCase())) {
							// URIエンコードが設定でiso-8859-1の場合
							if (value != null) {
								// Example: "é" sent as UTF-8 bytes C3 A9 reaches an ISO-8859-1
								// container as the two characters "Ã©"; getBytes restores C3 A9
								// and decoding them as UTF-8 yields "é".
								value = new String(
										value.getBytes("iso-8859-1"),
										"utf-8");
							}
						} else {
							// それ以外の場合はリクエストパラメータをURLデコードする
							if (value != null) {
								value = URLDecoder.decode(value, "utf-8");
							}
						}
					} catch (UnsupportedEncodingException e) {
						// The name is still stored below, but with a null value.
						XCWebFwLog.error(e);
						value = null;
					} catch (IllegalArgumentException e) {
						// A malformed escape such as a lone "%" makes decode throw; value then
						// keeps the string the container returned.
						XCWebFwLog.error(e);
					}
				}
				XCWebFwLog.log(CLASSNAME, METHODNAME, name + ":" + value);

				// The name is stored as sent, whereas multipart field names below are lower-cased.
				requestCtx.setRequestMap(name, value);
			}
		} else {
			// マルチパートフォームのPOST
			// HttpServletRequest#getParameterを使えないので若干手間
			// commons-fileuploadでデータ取得
			XCWebFwLog.log(CLASSNAME, METHODNAME,
					"マルチパートフォームでのPOSTを検知しました。");

			DiskFileItemFactory factory = new DiskFileItemFactory();
			// Items up to 8192 bytes stay in memory; larger ones are spooled to the repository
			// directory.
			factory.setSizeThreshold(8192);

			// アップロード時の一時的なテンポラリを
			// app.propertiesの設定から取得する
			String tempPath = appMng.getAppConfig("webfw.upload.temp");
			// A path counts as absolute when it starts with "/" or has ":" at index 1 or 2, as in
			// "C:\tmp". A relative path such as "upload/tmp" is resolved against the application
			// path and, unlike an absolute one, is not created here.
			if (tempPath.indexOf("/") != 0 &&
					tempPath.indexOf(":") != 1 &&
					tempPath.indexOf(":") != 2) {
				// 相対パスの場合はアプリケーションの絶対パスに変換する
				// (Windowsの場合1文字目がドライブになる)
				tempPath = appMng.getAbsolutePath(tempPath);
			} else {
				// 絶対パスの場合はフォルダがなければ作成する
				File file = new File(tempPath);
				if (file.exists() == false) {
					FileUtil.mkdir(file.getAbsolutePath());
				}
				tempPath = file.getAbsolutePath();
			}
			factory.setRepository(new File(tempPath));

			ServletFileUpload upload = new ServletFileUpload(factory);
			upload.setHeaderEncoding("UTF-8");

			// アップロード上限値の設定
			// app.propertiesからアップロードの上限サイズを取得する
			int sizeMax = Integer.parseInt(appMng.getAppConfig("webfw.upload.max"));
			// A request over webfw.upload.max makes parseRequest throw, and the catch below only
			// logs it, so the map gets no multipart entries.
			upload.setSizeMax(sizeMax);

			try {
				@SuppressWarnings("unchecked")
				List<FileItem> list = (List<FileItem>) upload.parseRequest(request);
				Iterator<FileItem> iterator = list.iterator();
				while (iterator.hasNext()) {
					FileItem fileItem = (FileItem) iterator.next();

					if (fileItem.isFormField()) {
						// postval部分
						String value = fileItem.getString("UTF-8");
						// Names are lower-cased, so "UserId" and "userid" share one key and the
						// later item overwrites the earlier one.
						String name = fileItem.getFieldName().toLowerCase();
						// POSTパラメータをUnicodeの正準合成(NFC)に正規化する.
						// Mac(UTF-8NFD)
						value = Normalizer.normalize(value, Normalizer.Form.NFC);

						requestCtx.setRequestMap(name, value);
					} else {
						// postfile部分
						String name = fileItem.getFieldName().toLowerCase();
						// 一時的にアップロードされたファイルがあればBeanで使えるようにするBean
						UploadFileBean file = new UploadFileBean();
						String fileName = fileItem.getName();
						File tempFile = null;
						// A file input left empty has an empty name and is skipped, so no key is
						// stored for it.
						if (fileName != null && !"".equals(fileName)) {
							// ファイルアップロード（hoge.txt)

							// 拡張子
							String ext = FileUtil.getExtention(fileName);
							// The file is stored under a random UUID name plus the extension taken
							// from the client's name. The client's own name is kept separately
							// through fullPathToFileName.
							tempFile = new File(tempPath, UUID.randomUUID().toString() + "." + ext);
							fileItem.write(tempFile);

							file.setFileName(tempFile.getCanonicalPath());
							file.setUploadFileName(fullPathToFileName(fileName));
							file.setFileSize((int) tempFile.length());
							file.setFilePath(tempFile.getCanonicalPath());
							XCWebFwLog.log(CLASSNAME, METHODNAME, "name:" + name);
							XCWebFwLog.log(CLASSNAME, METHODNAME, "fileName:" + fileName);
							XCWebFwLog.log(CLASSNAME, METHODNAME,
									"tempFile:" + tempFile.getCanonicalPath());

							requestCtx.setRequestMap(name, file);
						}
					}
				}
			} catch (Exception e) {
				// An exception stops processing of the remaining items; entries already put stay
				// in the map.
				XCWebFwLog.error(e);
			}
		}

		FormBeanInfo formBeanInfo;
		// The lock covers lookup, parse and put, so a bean name is parsed at most once even when
		// first requests arrive concurrently.
		synchronized (formBeanMap) {
			formBeanInfo = formBeanMap.get(actionInfo.beanName);
			if (formBeanInfo == null) {
				// キャッシュにFormBeanInfoなければ
				FormBeanParser parser = new FormBeanParser();
				formBeanInfo = parser.parser(actionInfo.beanName);
				// キャッシュに保存する
				formBeanMap.put(actionInfo.beanName, formBeanInfo);
			}
		}

		// The map holds Strings and UploadFileBeans; when the result is null, all bean setup below
		// is skipped.
		FormBean formBean = FormBeanParser.createFormBean(formBeanInfo,
				requestCtx.getRequestMap());
		if (formBean != null) {
			if (requestCtx.getXmlString() != null) {
				// XML文字列をFormBeanに設定する
				formBean.setXmlString(requestCtx.getXmlString());
			}
			if (requestCtx.getJsonString() != null) {
				// JSON文字列をFormBeanに設定する
				formBean.setJsonString(requestCtx.getJsonString());
			}

			// sessionKeyをFormBeanに設定する
			formBean.setSessionKey(requestCtx.getSessionKey());
		}

		// リクエストパスをFormBeanに設定する
		if (formBean != null) {
			formBean.setRequestPath(request.getRequestURI());
		}

		// Next, a non-null isSession() from the bean overrides the actionInfo.isSession value set
		// at the start.
		requestCtx.setRequestBean(formBean);

		// Sessionを使うかどうかの設定
		if (formBean != null && formBean.isSession() != null) {
			// FormBeanでセッションあり/なしが設定されていた場合
			requestCtx.setSession(formBean.isSession());
		}

		XCWebFwLog.log(CLASSNAME, METHODNAME, "END");
		return requestCtx;
	}

	/**
	 * フルパスからファイル名のみ取得する
	 *
	 * @param path フルパス
	 * @return String ファイル名
	 */
	public static String fullPathToFileName(String path) {
		// Backslashes become "/" so a full Windows path such as "C:\docs\a.txt" yields "a.txt".
		// For "/" the split array is empty, the index fails and the catch returns "/" unchanged; a
		// null path likewise comes back as null.
		String argsPath = path;
		String result = null;
		try {
			path = path.replace("\\", "/");
			String[] spl = path.split("/");
			String fileName = spl[spl.length - 1];
			result = fileName;
			XCWebFwLog.log(CLASSNAME, "", "path convert:" + argsPath + " -> " + result);
		} catch (Exception e) {
			XCWebFwLog.error(e);
			result = argsPath;
		}
		return result;
	}

	public ResponseContext createResponseContext(HttpServletRequest request,
			HttpServletResponse response) {
		final String METHODNAME = "createResponseContext";
		XCWebFwLog.log(CLASSNAME, METHODNAME, "START");

		// A new context per call that holds only the servlet response.
		ResponseContext responseCtx = new ResponseContext();
		responseCtx.setResponse(response);

		XCWebFwLog.log(CLASSNAME, METHODNAME, "END");

		return responseCtx;
	}
}
