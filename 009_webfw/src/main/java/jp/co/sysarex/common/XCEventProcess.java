package jp.co.sysarex.common;

import javax.servlet.ServletContext;

import org.apache.catalina.core.StandardContext;

/**
 * アプリ起動・終了時のイベント処理の基底クラス<br>
 * XCAppManagerが「webfw.event.class」のクラスを生成して呼び出す。<br>
 */
public abstract class XCEventProcess {

	/**
	 * 初期化処理(XCAppManager.startupの最初)<br>
	 */
	public void init() {
	}

	/**
	 * 起動処理(XCAppManager.startup)<br>
	 * @param context サーブレットコンテキスト
	 */
	public void startup(ServletContext context) {
	}

	/**
	 * 管理サーブレット起動処理(XCAppManager.manageStartup)<br>
	 * @param context サーブレットコンテキスト
	 * @param standardContext Tomcatのコンテキスト
	 */
	public void manageStartup(ServletContext context, StandardContext standardContext) {
	}

	/**
	 * 終了処理(XCAppManager.shutdown)<br>
	 */
	public void shutdown() {
	}

}
