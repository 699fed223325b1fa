/*
 * Maps the framework's five log levels one-to-one onto log4j2 Level values, which XCLog hands to
 * the logger.
 */
package jp.co.sysarex.common.log;

import org.apache.logging.log4j.Level;

/**
 * ログレベル<br>
 * log4j2のレベル(DEBUG～FATAL)に対応する。<br>
 */
public enum XCEnumLogLevel {

	/** デバッグ */
	LV_DEBUG(Level.DEBUG),
	/** 情報 */
	LV_INFO(Level.INFO),
	/** 警告 */
	LV_WARN(Level.WARN),
	/** エラー */
	LV_ERROR(Level.ERROR),
	/** 致命的エラー */
	LV_FATAL(Level.FATAL);

	private final Level level;

	private XCEnumLogLevel(Level level) {
		this.level = level;
	}

	/**
	 * 対応するlog4j2のレベルを取得する。<br>
	 * @return log4j2のレベル
	 */
	public Level getLevel() {
		return this.level;
	}

}
