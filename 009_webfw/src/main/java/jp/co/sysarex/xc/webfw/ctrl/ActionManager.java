/*
 * Registers actions and schedules read from action definition XML and answers lookups from request
 * paths. init builds a fresh manager, loads /WEB-INF/action.xml and then the sorted XML files
 * under /WEB-INF/action/, and only then publishes it as the singleton. addLoadXml parses one
 * document and applies its action and schedule elements to copies of the current maps. It then
 * rebuilds the path index and swaps the volatile references. getActionInfo and
 * getActionCommandInfo resolve a path to an action and a command. getProcessScheduleInfo picks the
 * schedules matching the current minute, and commandLock and commandUnLock provide named locks.
 */
package jp.co.sysarex.xc.webfw.ctrl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.xc.webfw.ctrl.command.ActionCommandInfo;
import jp.co.sysarex.xc.webfw.ctrl.filter.ActionFilterInfo;
import jp.co.sysarex.xc.webfw.log.XCWebFwLog;

/**
 * <pre>
 * アクション定義の管理
 * </pre>
 * アクション定義XML(/WEB-INF/action.xml、/WEB-INF/action/*.xml、プラグインから動的に追加されるXML)を読み込み、
 * リクエストパスからアクション・コマンドを検索する。スケジュール定義と排他制御も管理する。<br>
 * <br>
 * XMLの形式
 * <pre>
 * &lt;actionlist&gt;
 *   &lt;action id="ID" session="false" nosessionfile="true"&gt;   (属性は省略可)
 *     &lt;path&gt;/app/xxx/&lt;/path&gt;
 *     &lt;bean&gt;フォームBeanクラス&lt;/bean&gt;
 *     &lt;command&gt;
 *       &lt;default sync="true" syncname="名称" validator="クラス"&gt;コマンドクラス&lt;/default&gt;
 *       &lt;コマンド名&gt;コマンドクラス&lt;/コマンド名&gt;
 *     &lt;/command&gt;
 *     &lt;view&gt;&lt;画面名&gt;/jsp/xxx.jsp&lt;/画面名&gt;&lt;/view&gt;
 *     &lt;filter&gt;&lt;フィルタ名&gt;フィルタクラス&lt;/フィルタ名&gt;&lt;/filter&gt;
 *   &lt;/action&gt;
 *   &lt;schedule id="ID"&gt;
 *     &lt;match&gt;正規表現("yyyy/MM/dd HH:mm"形式の現在時刻に含まれるか(find)で判定)&lt;/match&gt;
 *     &lt;class&gt;ScheduleCommandクラス&lt;/class&gt;
 *   &lt;/schedule&gt;
 * &lt;/actionlist&gt;
 * </pre>
 */
public class ActionManager
{
	private static String CLASSNAME = ActionManager.class.getName();

	/** 内部インスタンス */
	private static ActionManager instance = null;

	/** スケジュールの時刻書式 */
	private static final String SCHEDULE_TIME_FORMAT = "yyyy/MM/dd HH:mm";

	/** アクション定義(ID→アクション情報) */
	private volatile LinkedHashMap<String, ActionInfo> actionMap = new LinkedHashMap<String, ActionInfo>();

	/** アクション定義(末尾の/を除いたパス→アクション情報) */
	private volatile HashMap<String, ActionInfo> pathMap = new HashMap<String, ActionInfo>();

	/** スケジュール定義(ID→スケジュール情報) */
	private volatile LinkedHashMap<String, ScheduleInfo> scheduleMap = new LinkedHashMap<String, ScheduleInfo>();

	/** スケジュールを最後に実行した時刻(分) */
	private HashMap<String, String> scheduleLastTime = new HashMap<String, String>();

	/** 排他制御用のロック */
	private ConcurrentHashMap<String, ReentrantLock> lockMap = new ConcurrentHashMap<String, ReentrantLock>();

	private ActionManager()
	{
	}

	/**
	 * インスタンスの取得
	 * @return ActionManager (init前はnull)
	 */
	public static ActionManager getInstance()
	{
		// Stays null until init has finished loading, because init assigns the field only after
		// every file is read.
		return instance;
	}

	/**
	 * 初期化<br>
	 * /WEB-INF/action.xml と /WEB-INF/action/*.xml を読み込む。
	 */
	public static void init()
	{
		final String METHODNAME = "init";

		ActionManager actMng = new ActionManager();

		XCAppManager appMng = XCAppManager.getInstance();

		String actionFile = appMng.getAbsolutePath("/WEB-INF/action.xml");
		// A missing action.xml is only logged, and loading continues with the directory.
		if ( actionFile != null && new File(actionFile).isFile() ) {
			actMng.loadFile(new File(actionFile));
		} else {
			XCWebFwLog.warn(CLASSNAME, METHODNAME, "action.xml not found:" + actionFile);
		}

		String actionDir = appMng.getAbsolutePath("/WEB-INF/action/");
		if ( actionDir != null && new File(actionDir).isDirectory() ) {
			File[] files = new File(actionDir).listFiles();
			if ( files != null ) {
				// Sorting by name fixes the load order, and later files replace actions with the
				// same id or path, so when a.xml and b.xml both define a path, b.xml wins;
				// action.xml, loaded first, can be overridden by any of them.
				Arrays.sort(files);
				for ( File file : files ) {
					// Only regular files whose name ends in .xml, in any letter case, are read;
					// subdirectories are not searched.
					if ( file.isFile() && file.getName().toLowerCase().endsWith(".xml") ) {
						actMng.loadFile(file);
					}
				}
			}
		}

		// Assigning after loading means getInstance never returns a partly loaded manager; calling
		// init again replaces the whole instance, including XML added later and the lock map.
		instance = actMng;

		XCWebFwLog.info(CLASSNAME, METHODNAME, "action:" + actMng.actionMap.size() + " schedule:" + actMng.scheduleMap.size());
	}

	/**
	 * ファイルを読み込む(エラーはログ出力のみ)
	 * @param file
	 */
	private void loadFile(File file)
	{
		final String METHODNAME = "loadFile";
		XCWebFwLog.log(CLASSNAME, METHODNAME, "load:" + file.getAbsolutePath());
		// Any exception is logged and swallowed so one bad file does not stop the rest; when the
		// document itself fails to parse, addLoadXml throws before swapping any map, so nothing
		// from that file is registered.
		try ( InputStream in = new FileInputStream(file) ) {
			addLoadXml(in);
		} catch ( Exception e ) {
			XCWebFwLog.error(CLASSNAME, METHODNAME, "load error:" + file.getAbsolutePath() + ":" + e.getMessage());
			XCWebFwLog.error(e);
		}
	}

	/**
	 * アクション定義XMLを読み込んで追加する。<br>
	 * 同じIDまたは同じパスのアクションは後から読み込んだ定義で置き換える。
	 *
	 * @param in XML(UTF-8)
	 * @throws Exception
	 */
	public synchronized void addLoadXml(InputStream in) throws Exception
	{
		final String METHODNAME = "addLoadXml";

		// All bytes are read first so parse can retry on the same content after repairing stray
		// ampersands.
		Document doc = parse(IOUtils.toByteArray(in));
		Element root = doc.getDocumentElement();

		// Changes go to copies, so the published maps stay untouched until the end; the method is
		// synchronized, so two concurrent loads cannot both copy the old maps and lose one
		// another's changes.
		LinkedHashMap<String, ActionInfo> newActionMap = new LinkedHashMap<String, ActionInfo>(actionMap);
		LinkedHashMap<String, ScheduleInfo> newScheduleMap = new LinkedHashMap<String, ScheduleInfo>(scheduleMap);

		for ( Element elm : children(root) ) {
			String tag = elm.getTagName();
			try {
				if ( "action".equals(tag) ) {
					ActionInfo actionInfo = createActionInfo(elm);
					// The normalized path is the comparison key, so "/app/login/" and "/app/login"
					// count as the same path.
					String key = normalizePath(actionInfo.path);
					// 同じパスの定義を置き換える
					newActionMap.values().removeIf(a -> key.equals(normalizePath(a.path)));
					// Removing the id before put moves a redefined action to the end of the
					// insertion order instead of keeping its old slot.
					newActionMap.remove(actionInfo.id);
					newActionMap.put(actionInfo.id, actionInfo);
					XCWebFwLog.log(CLASSNAME, METHODNAME, "action:" + actionInfo.id + " " + actionInfo.path);
				} else if ( "schedule".equals(tag) ) {
					ScheduleInfo scheduleInfo = createScheduleInfo(elm);
					// A schedule with an existing id replaces the earlier one.
					newScheduleMap.put(scheduleInfo.id, scheduleInfo);
					XCWebFwLog.log(CLASSNAME, METHODNAME, "schedule:" + scheduleInfo.id + " " + scheduleInfo.match);
				}
			} catch ( Exception e ) {
				// 読み込めない定義は登録しない
				XCWebFwLog.error(CLASSNAME, METHODNAME, "definition error:" + tag + " id=" + elm.getAttribute("id") + ":" + e);
			}
		}

		// The path index is rebuilt from the merged action map, so it holds exactly the actions
		// that remain after the replacements above.
		HashMap<String, ActionInfo> newPathMap = new HashMap<String, ActionInfo>();
		for ( ActionInfo actionInfo : newActionMap.values() ) {
			newPathMap.put(normalizePath(actionInfo.path), actionInfo);
		}

		// Each map is published by its own volatile write; lookup methods copy a map reference
		// into a local first, so a single call works on one map.
		actionMap = newActionMap;
		pathMap = newPathMap;
		scheduleMap = newScheduleMap;
	}

	/**
	 * XMLを解析する。エスケープされていない&amp;を含む場合は置き換えて再解析する。
	 */
	private Document parse(byte[] bytes) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(false);
		factory.setValidating(false);
		// Entity references are left unexpanded and the external DTD is not loaded; that feature
		// name belongs to the Xerces parser, and the exception is ignored when the factory does
		// not support it.
		factory.setExpandEntityReferences(false);
		try {
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch ( Exception ignore ) {
		}
		DocumentBuilder builder = factory.newDocumentBuilder();
		// Warnings and recoverable errors are ignored; only fatal errors, such as malformed
		// markup, stop the parse.
		builder.setErrorHandler(new ErrorHandler() {
			public void warning(SAXParseException e) {
			}
			public void error(SAXParseException e) {
			}
			public void fatalError(SAXParseException e) throws SAXException {
				throw e;
			}
		});
		try {
			return builder.parse(new ByteArrayInputStream(bytes));
		} catch ( SAXException e ) {
			String xml = new String(bytes, StandardCharsets.UTF_8);
			// The lookahead leaves named entity and numeric character references alone and turns
			// every other '&' into &amp;, so text "a&b" is read as "a&b"; the bytes are decoded as
			// UTF-8 for this retry.
			String fixed = xml.replaceAll("&(?!(amp|lt|gt|quot|apos|#[0-9]+|#x[0-9a-fA-F]+);)", "&amp;");
			// If the text did not change, a stray ampersand was not the cause, so the original
			// exception is rethrown; a failure of the second parse propagates as is.
			if ( fixed.equals(xml) ) {
				throw e;
			}
			return builder.parse(new ByteArrayInputStream(fixed.getBytes(StandardCharsets.UTF_8)));
		}
	}

	/**
	 * &lt;action&gt;要素からアクション情報を作成する
	 */
	private ActionInfo createActionInfo(Element elm) throws Exception
	{
		ActionInfo actionInfo = new ActionInfo();
		// getAttribute returns an empty string for a missing attribute, so trim never sees null,
		// and an absent id stays "" until the path replaces it below.
		actionInfo.id = elm.getAttribute("id").trim();
		// session stays true unless the attribute is exactly "false" in any case; nosessionfile
		// turns on only for "true".
		if ( "false".equalsIgnoreCase(elm.getAttribute("session").trim()) ) {
			actionInfo.isSession = false;
		}
		if ( "true".equalsIgnoreCase(elm.getAttribute("nosessionfile").trim()) ) {
			actionInfo.noSessionFile = true;
		}

		for ( Element child : children(elm) ) {
			String tag = child.getTagName();
			if ( "path".equals(tag) ) {
				actionInfo.path = text(child);
			} else if ( "bean".equals(tag) ) {
				actionInfo.beanName = text(child);
			} else if ( "command".equals(tag) ) {
				for ( Element cmd : children(child) ) {
					ActionCommandInfo commandInfo = new ActionCommandInfo();
					commandInfo.actionInfo = actionInfo;
					// The command name is the child element's tag, so a default element gives
					// "default", the name getActionCommandInfo falls back to.
					commandInfo.commandName = cmd.getTagName();
					commandInfo.name = text(cmd);
					// A command or validator class that cannot be found throws and discards the
					// whole action; classes are looked up without running static initialization.
					commandInfo.commandClass = loadClass(commandInfo.name);
					commandInfo.isSyncProcess = "true".equalsIgnoreCase(cmd.getAttribute("sync").trim());
					String syncName = cmd.getAttribute("syncname").trim();
					// Without syncname, the command class name becomes the lock name, so commands
					// that use the same class share one lock.
					commandInfo.syncName = "".equals(syncName) ? commandInfo.name : syncName;
					String validator = cmd.getAttribute("validator").trim();
					if ( !"".equals(validator) ) {
						commandInfo.validatorName = validator;
						commandInfo.validatorClass = loadClass(validator);
					}
					actionInfo.addCommandInfo(commandInfo);
				}
			} else if ( "view".equals(tag) ) {
				for ( Element view : children(child) ) {
					ActionViewInfo viewInfo = new ActionViewInfo();
					// The element's tag becomes the view name and its text the JSP path.
					viewInfo.viewName = text(view);
					actionInfo.addViewInfo(view.getTagName(), viewInfo);
				}
			} else if ( "filter".equals(tag) ) {
				for ( Element filter : children(child) ) {
					ActionFilterInfo filterInfo = new ActionFilterInfo();
					filterInfo.actionInfo = actionInfo;
					filterInfo.filterName = filter.getTagName();
					// フィルタが読み込めない場合はアクションごと登録しない(認証フィルタなしで動かさない)
					filterInfo.filterClass = loadClass(text(filter));
					actionInfo.addFilter(filterInfo);
				}
			}
		}

		// A missing or empty path throws; addLoadXml logs the error and skips this action.
		if ( actionInfo.path == null || "".equals(actionInfo.path) ) {
			throw new Exception("path is not defined");
		}
		if ( "".equals(actionInfo.id) ) {
			// Without an id, the path as written, not normalized, becomes the id.
			actionInfo.id = actionInfo.path;
		}
		return actionInfo;
	}

	/**
	 * &lt;schedule&gt;要素からスケジュール情報を作成する
	 */
	private ScheduleInfo createScheduleInfo(Element elm) throws Exception
	{
		ScheduleInfo scheduleInfo = new ScheduleInfo();
		scheduleInfo.id = elm.getAttribute("id").trim();
		for ( Element child : children(elm) ) {
			String tag = child.getTagName();
			if ( "match".equals(tag) ) {
				scheduleInfo.match = text(child);
			} else if ( "class".equals(tag) ) {
				scheduleInfo.className = text(child);
			}
		}
		if ( scheduleInfo.match == null || scheduleInfo.className == null ) {
			throw new Exception("match or class is not defined");
		}
		// 正規表現の確認
		Pattern.compile(scheduleInfo.match);
		// The class must load now, so an invalid match pattern or a missing class throws and the
		// schedule is not registered.
		scheduleInfo.execClass = loadClass(scheduleInfo.className);
		if ( "".equals(scheduleInfo.id) ) {
			// Without an id the class name is used, so two unnamed schedules with the same class
			// replace each other.
			scheduleInfo.id = scheduleInfo.className;
		}
		return scheduleInfo;
	}

	private static Class<?> loadClass(String className) throws ClassNotFoundException
	{
		// The thread's context class loader is tried first; on ClassNotFoundException the loader
		// that loaded ActionManager is tried, and its failure propagates. Passing false defers
		// static initialization until the class is first used.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if ( loader != null ) {
			try {
				return Class.forName(className, false, loader);
			} catch ( ClassNotFoundException e ) {
				// 自クラスのクラスローダで再検索
			}
		}
		return Class.forName(className, false, ActionManager.class.getClassLoader());
	}

	private static List<Element> children(Element parent)
	{
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for ( int i = 0; i < nodes.getLength(); i++ ) {
			Node node = nodes.item(i);
			// Only element children are returned; text, comments and whitespace between tags are
			// skipped.
			if ( node.getNodeType() == Node.ELEMENT_NODE ) {
				list.add((Element) node);
			}
		}
		return list;
	}

	private static String text(Element elm)
	{
		// getTextContent includes the text of nested elements, and trim removes whitespace from
		// indented XML.
		return elm.getTextContent().trim();
	}

	/**
	 * 比較用のパス(末尾の/を除く)
	 */
	private static String normalizePath(String path)
	{
		if ( path == null ) {
			return "";
		}
		String result = path.trim();
		// Every trailing slash is removed, so "/app/x//" becomes "/app/x" and "/" becomes "".
		while ( result.endsWith("/") ) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	/**
	 * リクエストパスに対応するアクション情報を取得する。<br>
	 * パスが一致するアクション、なければパスの区切りで前方一致する最長のアクションを返す。
	 *
	 * @param requestUrl コンテキストからの相対パス
	 * @return アクション情報(見つからない場合null)
	 */
	public ActionInfo getActionInfo(String requestUrl)
	{
		if ( requestUrl == null ) {
			return null;
		}
		String url = normalizePath(requestUrl);
		// The volatile field is read once, so both lookup stages use the same map even if
		// addLoadXml swaps it meanwhile.
		HashMap<String, ActionInfo> map = pathMap;

		ActionInfo actionInfo = map.get(url);
		if ( actionInfo != null ) {
			return actionInfo;
		}

		String matchPath = null;
		for ( Map.Entry<String, ActionInfo> entry : map.entrySet() ) {
			String path = entry.getKey();
			// Adding "/" makes matches stop at a segment boundary: "/app/login/do" matches
			// "/app/login" but "/app/loginx" does not. With actions "/app" and "/app/a", the URL
			// "/app/a/b" picks "/app/a" as the longer path. An action at "/" normalizes to "" and
			// so matches any URL that starts with "/".
			if ( url.startsWith(path + "/") ) {
				if ( matchPath == null || path.length() > matchPath.length() ) {
					matchPath = path;
					actionInfo = entry.getValue();
				}
			}
		}
		return actionInfo;
	}

	/**
	 * リクエストパスに対応するコマンド情報を取得する。<br>
	 * アクションのパスより後の最後の要素がコマンド名であればそのコマンド、それ以外は"default"のコマンドを返す。
	 *
	 * @param actionInfo アクション情報
	 * @param requestUrl コンテキストからの相対パス
	 * @return コマンド情報(見つからない場合null)
	 */
	public ActionCommandInfo getActionCommandInfo(ActionInfo actionInfo, String requestUrl)
	{
		if ( actionInfo == null ) {
			return null;
		}
		String url = normalizePath(requestUrl);
		String path = normalizePath(actionInfo.path);
		String rest = "";
		// For action "/app/login" and URL "/app/login/submit/", rest becomes "submit"; when the
		// URL does not start with the action path, rest stays empty and the fallback commands are
		// used.
		if ( url.startsWith(path) ) {
			rest = url.substring(path.length());
		}
		while ( rest.startsWith("/") ) {
			rest = rest.substring(1);
		}
		if ( !"".equals(rest) ) {
			// Only the last segment is used, so a rest of "a/b/submit" looks up "submit".
			String commandName = rest.substring(rest.lastIndexOf('/') + 1);
			ActionCommandInfo commandInfo = actionInfo.getCommandInfo(commandName);
			if ( commandInfo != null ) {
				return commandInfo;
			}
		}
		// Falls back to the command named "default", then to the first command defined, and
		// returns null only when the action has no commands.
		ActionCommandInfo commandInfo = actionInfo.getCommandInfo("default");
		if ( commandInfo != null ) {
			return commandInfo;
		}
		return actionInfo.getFirstCommandInfo();
	}

	/**
	 * 現在の時刻(分)に実行するスケジュールを取得する。<br>
	 * 各スケジュールは同じ分に1回だけ返す。
	 *
	 * @return スケジュール情報→ScheduleCommand.doExecuteに渡すキー(スケジュールID)
	 */
	public synchronized HashMap<ScheduleInfo, String> getProcessScheduleInfo()
	{
		HashMap<ScheduleInfo, String> result = new HashMap<ScheduleInfo, String>();
		// The format has minute resolution, and find() lets a pattern match anywhere: "00$"
		// matches at minute 00 of every hour. A new SimpleDateFormat per call avoids sharing
		// formatter state.
		String now = new SimpleDateFormat(SCHEDULE_TIME_FORMAT).format(new Date());
		for ( ScheduleInfo scheduleInfo : scheduleMap.values() ) {
			try {
				// Patterns are compiled on every call; one that fails to compile is logged and
				// skipped.
				if ( !Pattern.compile(scheduleInfo.match).matcher(now).find() ) {
					continue;
				}
			} catch ( Exception e ) {
				XCWebFwLog.error(e);
				continue;
			}
			// Storing the minute string per id means several calls within the same minute return
			// each matching schedule only once; synchronized guards scheduleLastTime, which is a
			// plain HashMap.
			if ( now.equals(scheduleLastTime.get(scheduleInfo.id)) ) {
				continue;
			}
			scheduleLastTime.put(scheduleInfo.id, now);
			result.put(scheduleInfo, scheduleInfo.id);
		}
		return result;
	}

	/**
	 * 名前付きの排他制御を開始する(他のスレッドが実行中の場合は待つ)
	 * @param syncName 排他制御の名称
	 */
	public void commandLock(String syncName)
	{
		// String.valueOf maps a null name to "null", so it still gets a lock; computeIfAbsent
		// makes concurrent first callers share one ReentrantLock, and lock blocks until free while
		// letting the holding thread lock again.
		lockMap.computeIfAbsent(String.valueOf(syncName), k -> new ReentrantLock()).lock();
	}

	/**
	 * 名前付きの排他制御を終了する
	 * @param syncName 排他制御の名称
	 */
	public void commandUnLock(String syncName)
	{
		ReentrantLock lock = lockMap.get(String.valueOf(syncName));
		// Unlocking only when the current thread holds the lock avoids
		// IllegalMonitorStateException on an unmatched call; because the lock is reentrant, each
		// lock call needs its own unlock.
		if ( lock != null && lock.isHeldByCurrentThread() ) {
			lock.unlock();
		}
	}
}
