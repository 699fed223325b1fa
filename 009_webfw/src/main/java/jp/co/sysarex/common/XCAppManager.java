/*
 * Keeps one process-wide instance that serves the web application's settings and relays its
 * lifecycle events. init builds it, loads WEB-INF/application.properties, publishes it and then
 * creates the event class named by webfw.event.class. startup, manageStartup and shutdown only
 * forward to that event and log what it throws. getAppConfig looks a key up in system properties,
 * then the OS-prefixed key, then the plain key, and substitutes {key} references recursively with
 * a set that stops cycles. It also collapses double slashes for path keys and trims the result.
 */
package jp.co.sysarex.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

import jp.co.sysarex.common.log.XCEnumLogLevel;
import jp.co.sysarex.common.log.XCLog;
import jp.co.sysarex.common.log.XCLogCategory;

import org.apache.catalina.core.StandardContext;
import org.apache.commons.lang3.SystemUtils;

/**
 * アプリケーション管理クラス(シングルトン)<br>
 * <ul>
 * <li>&lt;webアプリのルート&gt;/WEB-INF/application.propertiesの設定値を提供する。</li>
 * <li>起動・終了時のイベント処理(XCEventProcess)を呼び出す。</li>
 * </ul>
 * 設定値の規則(log4j2のCustomLookupと同じ):<br>
 * OS別のキー(linux.、win.、mac.、aix.)を優先、{キー}は他のキーの値で置換(再帰)、
 * キー名に「path」を含む場合は「//」を「/」にする、前後の空白を除去、キーがなければnull。<br>
 * 加えて、同じ名前のJVMシステムプロパティ(-Dキー=値)があればファイルの値より優先する。<br>
 */
public class XCAppManager {

	/**
	 * Class name written into the log messages from init.
	 */
	private static final String CLASSNAME = XCAppManager.class.getName();

	/** 設定ファイル(webアプリのルートからの相対) */
	public static final String APP_PROPERTIES = "/WEB-INF/application.properties";

	/** イベント処理クラスの設定キー */
	public static final String KEY_EVENT_CLASS = "webfw.event.class";

	/** イベント処理クラスの既定値 */
	public static final String DEFAULT_EVENT_CLASS = "jp.co.sysarex.apl.cmd.WebEventProcess";

	/** ログカテゴリ(フレームワーク) */
	private static final XCLogCategory LOG_CATEGORY = () -> "web_fw";

	/** {キー}のパターン */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^{}\\s]+)\\}");

	/** インスタンス */
	private static volatile XCAppManager instance = null;

	/** タスク番号の連番 */
	private static final AtomicLong taskSeq = new AtomicLong();

	/** webアプリのルートパス */
	private final String realPath;

	/** コンテキストパス(ROOTの場合は"") */
	private final String contextPath;

	/** application.properties */
	private final Properties props = new Properties();

	/** イベント処理 */
	private XCEventProcess event = null;

	/**
	 * The context path is trimmed, stripped of trailing slashes and given one leading slash unless
	 * it is empty. So " xcent/ " becomes "/xcent", and "/" or null becomes "".
	 */
	private XCAppManager(String realPath, String contextPath) {
		this.realPath = realPath;
		String ctx = (contextPath != null) ? contextPath.trim() : "";
		while (ctx.endsWith("/")) {
			ctx = ctx.substring(0, ctx.length() - 1);
		}
		if (ctx.length() != 0 && !ctx.startsWith("/")) {
			ctx = "/" + ctx;
		}
		this.contextPath = ctx;
	}

	/**
	 * 初期化する。<br>
	 * 設定ファイルを読み込み、イベント処理クラスを生成する(init/startupはstartupで呼び出す)。<br>
	 * @param realPath webアプリのルートパス
	 * @param contextPath コンテキストパス(先頭の「/」は省略可)
	 */
	public static void init(String realPath, String contextPath) {
		final String METHODNAME = "init";

		XCAppManager appMng = new XCAppManager(realPath, contextPath);

		File propFile = new File(realPath, APP_PROPERTIES);
		if (propFile.isFile()) {
			try (InputStream in = new FileInputStream(propFile)) {
				// A read error is logged and init goes on, so lookups then fall back to system
				// properties and whatever keys were read.
				appMng.props.load(in);
			} catch (Exception ex) {
				XCLog.writelog(LOG_CATEGORY, XCEnumLogLevel.LV_ERROR, ex);
			}
		} else {
			XCLog.writelog(LOG_CATEGORY, XCEnumLogLevel.LV_WARN, CLASSNAME, METHODNAME,
					"application.properties not found:" + propFile.getAbsolutePath());
		}

		// Published before the event class is created, so its constructor can already read
		// settings through getInstance. If the event class fails, the instance stays with no
		// event.
		instance = appMng;

		// イベント処理クラスの生成
		String eventClass = appMng.getAppConfig(KEY_EVENT_CLASS);
		// An empty value counts as unset and selects the default event class.
		if (eventClass == null || eventClass.length() == 0) {
			eventClass = DEFAULT_EVENT_CLASS;
		}
		try {
			// The thread's context class loader is tried first, so the web application's classes
			// are found; this class's own loader is the fallback.
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			if (loader == null) {
				loader = XCAppManager.class.getClassLoader();
			}
			// The class needs a no-argument constructor and must extend XCEventProcess. Otherwise,
			// or on a LinkageError, the failure is logged and event stays null.
			appMng.event = (XCEventProcess) Class.forName(eventClass, true, loader).getDeclaredConstructor().newInstance();
		} catch (Exception | LinkageError ex) {
			XCLog.writelog(LOG_CATEGORY, XCEnumLogLevel.LV_ERROR, CLASSNAME, METHODNAME,
					"event class not loaded:" + eventClass);
			XCLog.writelog(LOG_CATEGORY, XCEnumLogLevel.LV_ERROR, ex);
		}
	}

	/**
	 * インスタンスを取得する。<br>
	 * @return インスタンス init前はnull
	 */
	public static XCAppManager getInstance() {
		return instance;
	}

	/**
	 * 起動処理。イベント処理のinit、startupを呼び出す。<br>
	 * @param context サーブレットコンテキスト
	 */
	public void startup(ServletContext context) {
		// Without an event class, every lifecycle call does nothing.
		if (event == null) {
			return;
		}
		try {
			event.init();
		} catch (Exception ex) {
			XCLog.writelog(LOG_CATEGORY, XCEnumLogLevel.LV_ERROR, ex);
		}
		// A separate try lets startup run even when init threw.
		try {
			event.startup(context);
		} catch (Exception ex) {
			XCLog.writelog(LOG_CATEGORY, XCEnumLogLevel.LV_ERROR, ex);
		}
	}

	/**
	 * 管理サーブレットの起動処理。イベント処理のmanageStartupを呼び出す。<br>
	 * @param context サーブレットコンテキスト
	 * @param standardContext Tomcatのコンテキスト
	 */
	public void manageStartup(ServletContext context, StandardContext standardContext) {
		if (event == null) {
			return;
		}
		try {
			event.manageStartup(context, standardContext);
		} catch (Exception ex) {
			XCLog.writelog(LOG_CATEGORY, XCEnumLogLevel.LV_ERROR, ex);
		}
	}

	/**
	 * 終了処理。イベント処理のshutdownを呼び出す。<br>
	 * インスタンスは残す(アンデプロイ中にも設定値が参照されるため)。<br>
	 */
	public static void shutdown() {
		// The volatile field is read once into a local, so the null check and the call use the
		// same instance.
		XCAppManager appMng = instance;
		if (appMng == null || appMng.event == null) {
			return;
		}
		try {
			appMng.event.shutdown();
		} catch (Exception ex) {
			XCLog.writelog(LOG_CATEGORY, XCEnumLogLevel.LV_ERROR, ex);
		}
	}

	/**
	 * 設定値を取得する。<br>
	 * @param key キー
	 * @return 設定値 キーがない場合はnull
	 */
	public String getAppConfig(String key) {
		return getAppConfig(key, new HashSet<String>());
	}

	/**
	 * resolving holds the keys on the current substitution chain, and a key already in it returns
	 * null. So with a={b} and b={a}, the lookup of a ends as "{a}" instead of recursing forever.
	 */
	private String getAppConfig(String key, Set<String> resolving) {
		// 循環参照のキーは解決しない(呼び出し元の{キー}はそのまま残る)
		if (key == null || !resolving.add(key)) {
			return null;
		}
		try {
			return readAppConfig(key, resolving);
		} finally {
			// Removing the key when done lets it be resolved again in a sibling placeholder, as in
			// "{dir}/{dir}".
			resolving.remove(key);
		}
	}

	private String readAppConfig(String key, Set<String> resolving) {
		// JVMシステムプロパティ > OS別のキー > キー
		String result = null;
		try {
			result = System.getProperty(key);
		} catch (SecurityException ex) {
			result = null;
		}
		if (result == null) {
			String osPrefix = getOpeSysName();
			if (osPrefix.length() != 0) {
				// On Linux, for example, "linux.log.path" wins over "log.path". On an unlisted OS
				// the prefix is empty and only the plain key is read.
				result = props.getProperty(osPrefix + key);
			}
			if (result == null) {
				result = props.getProperty(key);
			}
		}
		if (result == null) {
			return null;
		}

		// {キー}を他のキーの値で置換(値がないキーはそのまま)
		if (result.indexOf('{') != -1) {
			// Only braces around a name with no whitespace or nested braces match, so "{ a }"
			// stays as written. Values taken from system properties are substituted too.
			Matcher matcher = PLACEHOLDER.matcher(result);
			StringBuffer sb = new StringBuffer();
			while (matcher.find()) {
				String v = getAppConfig(matcher.group(1), resolving);
				// quoteReplacement keeps "$" and "\" in values literal; a name with no value
				// leaves its "{key}" text in place.
				matcher.appendReplacement(sb, Matcher.quoteReplacement(v != null ? v : matcher.group()));
			}
			matcher.appendTail(sb);
			result = sb.toString();
		}

		// pathを含むキーは「//」を「/」にする(「://」は残す)
		if (key.indexOf("path") != -1) {
			result = result.replaceAll("(?<!:)/{2,}", "/");
		}

		return result.trim();
	}

	/**
	 * 数値の設定値を取得する。<br>
	 * @param key キー
	 * @param def 既定値
	 * @return 設定値 キーがない、または数値でない場合は既定値
	 */
	public int getIntAppConfig(String key, int def) {
		String value = getAppConfig(key);
		// The value is already trimmed, so " 10 " parses to 10, while "10.5" or an empty value
		// gives def.
		if (value == null || value.length() == 0) {
			return def;
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException ex) {
			return def;
		}
	}

	/**
	 * webアプリのルートからの絶対パスを取得する。<br>
	 * 先頭が「/」でもルートからの相対パスとして扱う。<br>
	 * @param path パス
	 * @return 絶対パス nullの場合はnull
	 */
	public String getAbsolutePath(String path) {
		if (path == null) {
			return null;
		}
		String p = path.replace('\\', '/');
		// Backslashes are already turned into slashes, and leading "/" and "./" are removed
		// repeatedly. So "\WEB-INF\x", "/./WEB-INF/x" and "WEB-INF/x" all resolve to the same file
		// under the root.
		while (p.startsWith("./") || p.startsWith("/")) {
			p = p.startsWith("./") ? p.substring(2) : p.substring(1);
		}
		// Without a root path the working directory is used; normalize folds "." and ".."
		// segments.
		File root = new File(realPath != null ? realPath : ".");
		return new File(root, p).toPath().toAbsolutePath().normalize().toString();
	}

	/**
	 * リクエストURIからコンテキストパスを除いたパスを取得する。<br>
	 * 例:/xcent/app/login/ → /app/login/<br>
	 * @param requestURI リクエストURI
	 * @return アクションパス
	 */
	public String getActionPath(String requestURI) {
		if (requestURI == null) {
			return null;
		}
		// ;jsessionid=... などのパスパラメータを除く
		String uri = requestURI.replaceAll(";[^/]*", "");
		// The context path is removed only as a whole segment. With context "/xc", "/xcent/app"
		// stays unchanged; with context "/xcent", "/xcent" becomes "" and then "/".
		if (contextPath.length() != 0 && uri.startsWith(contextPath)
				&& (uri.length() == contextPath.length() || uri.charAt(contextPath.length()) == '/')) {
			uri = uri.substring(contextPath.length());
		}
		if (!uri.startsWith("/")) {
			uri = "/" + uri;
		}
		return uri;
	}

	/**
	 * リクエストURIからコンテキストパスを除いたパスを取得する(getActionPathと同じ)。<br>
	 * @param requestURI リクエストURI
	 * @return パス
	 */
	public String getPath(String requestURI) {
		return getActionPath(requestURI);
	}

	/**
	 * コンテキストパスを取得する。<br>
	 * @return コンテキストパス(例:/xcent) ROOTの場合は""
	 */
	public String getContextName() {
		return this.contextPath;
	}

	/**
	 * タスク番号を採番する(呼び出しごとに一意)。<br>
	 * 形式:yyyyMMddHHmmssSSS-連番<br>
	 * @return タスク番号
	 */
	public String getTaskCd() {
		// A new SimpleDateFormat is made on each call, because that class is not thread-safe. The
		// shared counter keeps numbers unique within this JVM, even for calls in the same
		// millisecond.
		String time = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
		return time + "-" + taskSeq.incrementAndGet();
	}

	/**
	 * OS別の設定キーの接頭辞を取得する。<br>
	 */
	private static String getOpeSysName() {
		// AIX is tested before Linux, and the first match wins.
		if (SystemUtils.IS_OS_AIX) {
			return "aix.";
		} else if (SystemUtils.IS_OS_LINUX) {
			return "linux.";
		} else if (SystemUtils.IS_OS_WINDOWS) {
			return "win.";
		} else if (SystemUtils.IS_OS_MAC) {
			return "mac.";
		}
		return "";
	}

}
