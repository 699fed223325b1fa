package jp.co.sysarex.apl.cmd;

import javax.servlet.ServletContext;

import jp.co.sysarex.apl.common.task.TaskManager;
import jp.co.sysarex.common.log.XCLog;

import org.apache.catalina.core.StandardContext;

/**
 * サーブレットコンテキストを操作するクラス<br>
 * デプロイされているコンテキストの再読み込みを行う場合にシャットダウンフラグを通知する必要があるため、その処理を行う
 */
public class XCWebContextManager {

	/** Singleton instance. */
	private static XCWebContextManager instance = null;

	/** サーブレットコンテキスト. */
	private ServletContext context = null;

	/** Embeddedアプリのコンテキストへの参照. */
	private StandardContext standardContext = null;

	/**
	 * Init XCWebContextManager instance.
	 * @param context サーブレットコンテキスト
	 */
	public static void init(ServletContext context, StandardContext standardContext) {
		instance = new XCWebContextManager(context,standardContext);
	}

	/**
	 * Instantiates a new XC web context manager.
	 * @param context サーブレットコンテキスト
	 * @param standardContext  Embeddedアプリのコンテキストオブジェクト
	 */
	private XCWebContextManager(ServletContext context, StandardContext standardContext) {
		this.context = context;
		this.standardContext = standardContext;
	}

	/**
	 * Get XCWebContextManager instance.
	 * @return XCWebContextManager instance
	 */
	public static XCWebContextManager getInstance() {
		return instance;
	}

	/**
	 * サーブレットコンテキストをリロードする.
	 */
	public void reload() {
		// Tasks are shut down before the reload. Each step catches and prints its own failure, so
		// the reload is attempted even if shutdown fails.
		try {
			TaskManager tsk = TaskManager.getInstance();
			tsk.shutdown( true );
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			// Per the class comment, the shutdown flag must be set before reloading. Nothing here
			// resets it.
			XCLog.isShutdown = true;
			standardContext.reload();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
