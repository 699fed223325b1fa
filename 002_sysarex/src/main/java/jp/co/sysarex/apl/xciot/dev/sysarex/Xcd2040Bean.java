/*
 * Holds the state of the device-value selection list: the device and value UCd pair the list was
 * opened with, the session key of the screen to return to, and the listed rows together with
 * paging and sorting state. Xcd2040Record is one row, combining names, keys, disk size and status
 * flags with the device and value status beans.
 */
package jp.co.sysarex.apl.xciot.dev.sysarex;

import jp.co.sysarex.apl.common.cmd.DeviceHeaderBean;
import jp.co.sysarex.apl.common.cmd.DeviceValueBean;
import jp.co.sysarex.process.device.EnumDataType;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.Pager;
import jp.co.sysarex.xc.webfw.ctrl.SortHeader;

public class Xcd2040Bean extends FormBean {

	private static final long serialVersionUID = 1129488017641475460L;

	/**
	 * 詳細クラス
	 */
	public static class Xcd2040Record extends FormBean {

		// デバイス名
		public String configName = null;
		// デバイス値名
		public String valueName = null;
		// デバイスUCd
		public String configUCd = null;
		// デバイス値UCd
		public String valueUCd = null;
		// デバイスの合計データサイズ
		public String totalDiskSize = null;
		// デバイス値のサイクル処理状態
		public boolean isCycleProcess = true;
		// デバイスエラー状態
		public boolean isError = true;
		// ステータス取得状態
		public boolean isConnect = true;
		// デバイスのステータス情報
		public DeviceHeaderBean device = null;
		// デバイスデータのステータス情報
		public DeviceValueBean value = null;
		// データタイプ
		public EnumDataType dataType = EnumDataType.TYPE_NONE;
	}

	// 元画面動作モード
	private String baseMode = null;
	
	// デバイスUCd
	private String configUCd = null;
	// デバイス値UCd
	private String valueUCd = null;
	
	
	
	/**
	 * configUCd and valueUCd serve two purposes in Xcd2040View: while the list is built they mark
	 * the caller's own value to leave out, and on "select" they carry the chosen pair back to the
	 * return screen.
	 */
	public String getConfigUCd() {
		return configUCd;
	}

	public void setConfigUCd(String configUCd) {
		this.configUCd = configUCd;
	}

	public String getValueUCd() {
		return valueUCd;
	}

	public void setValueUCd(String valueUCd) {
		this.valueUCd = valueUCd;
	}

	// 戻り先セッションキー
	public String returnKey = null;

	// 件数
	public long recordCount = 0L;
	// 一覧情報
	public Xcd2040Record[] recordList = null;
	// ページ情報
	public Pager pager = new Pager();
	// リスト用ソートカラム
	public String sortColumnName = null;
	// リスト用ソートヘッダ
	public SortHeader sort = new SortHeader(1);

	/**
	 * Xcd2040View sets returnKey from the previous session key only while it is null, and uses it
	 * to find the screen for both "back" and "select".
	 */
	public String getReturnKey() {
		return returnKey;
	}

	public void setReturnKey(String returnKey) {
		this.returnKey = returnKey;
	}

	/**
	 * pager and sort start as fresh instances, with the sort header built from 1, so the getters
	 * return non-null objects until a setter replaces them.
	 */
	public Pager getPager() {
		return pager;
	}

	public void setPager(Pager pager) {
		this.pager = pager;
	}

	public String getSortColumnName() {
		return sortColumnName;
	}

	public void setSortColumnName(String sortColumnName) {
		this.sortColumnName = sortColumnName;
	}

	public SortHeader getSort() {
		return sort;
	}

	public void setSort(SortHeader sort) {
		this.sort = sort;
	}

	public String getBaseMode() {
		return baseMode;
	}

	public void setBaseMode(String baseMode) {
		this.baseMode = baseMode;
	}

}
