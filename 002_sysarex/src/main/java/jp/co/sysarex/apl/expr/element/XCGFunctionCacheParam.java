/*
 * Holds three BigDecimal values (now, epochNow and today) plus the boolean flag isNowsCache, which
 * starts as false; the class only stores and returns these values and computes nothing itself.
 */
package jp.co.sysarex.apl.expr.element;

import java.math.BigDecimal;

/**
 * 関数計算最適化パラメタクラス
 */
public class XCGFunctionCacheParam {

	/**
	 * コンストラクタ
	 */
	public XCGFunctionCacheParam() {
	}

	public BigDecimal getNow() {
		return this.now;
	}

	public void setNow(BigDecimal now) {
		this.now = now;
	}

	public BigDecimal getEpochNow() {
		return this.epochNow;
	}

	public void setEpochNow(BigDecimal epochNow) {
		this.epochNow = epochNow;
	}

	public BigDecimal getToday() {
		return this.today;
	}

	public void setToday(BigDecimal today) {
		this.today = today;
	}
	private BigDecimal now;
	private BigDecimal epochNow;
	private BigDecimal today;

	public boolean isNowsCache() {
		return this.isNowsCache;
	}

	public void setNowsCache(boolean isNowsCache) {
		this.isNowsCache = isNowsCache;
	}
	private boolean isNowsCache = false;

};
