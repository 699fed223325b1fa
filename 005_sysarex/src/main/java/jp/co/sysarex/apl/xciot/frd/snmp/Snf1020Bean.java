/*
 * Form bean for the OID selection screen. On top of the inherited data-setting fields it holds a
 * search OID, the chosen OID and row index, the device URL, and a list of OID/value rows.
 * Snf1010View fills it before redirecting here, and Snf1020View sets the device URL and reads
 * selectOId and returnKey to send the choice back.
 */
package jp.co.sysarex.apl.xciot.frd.snmp;

import jp.co.sysarex.apl.common.cmd.ForwardDataConfigBean;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;

public class Snf1020Bean extends ForwardDataConfigBean {

	/** このBeanのシリアライズIDです。 */
	private static final long serialVersionUID = 1129488017641475460L;

	/**
	 * 選択一覧の1行<BR>
	 */
	public static class Snf1020Record extends FormBean {
		/** このBeanのシリアライズIDです。 */
		private static final long serialVersionUID = -2571486925633016719L;

		/** オブジェクトID */
		public String oid = null;
		/** 値 */
		public String value = null;
	}

	/**
	 * オブジェクト一覧
	 */
	public Snf1020Record[] recordList = new Snf1020Record[0];

	/** 検索条件（オブジェクトID） */
	private String findOId = null;
	/** 選択オブジェクトID */
	private String selectOId = null;
	/** 選択Index */
	private String selectIndex = null;
	/** デバイスURL */
	private String deviceURL = null;

	public String getFindOId() {
		return findOId;
	}

	public void setFindOId(String findOId) {
		this.findOId = findOId;
	}

	public String getSelectOId() {
		return selectOId;
	}

	public void setSelectOId(String selectOId) {
		this.selectOId = selectOId;
	}

	public String getSelectIndex() {
		return selectIndex;
	}

	public void setSelectIndex(String selectIndex) {
		this.selectIndex = selectIndex;
	}

	public String getDeviceURL() {
		return deviceURL;
	}

	public void setDeviceURL(String deviceURL) {
		this.deviceURL = deviceURL;
	}
}
