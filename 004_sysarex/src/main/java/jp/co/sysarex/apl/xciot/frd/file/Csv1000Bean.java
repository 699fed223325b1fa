/*
 * Form bean for the CSV forward-config edit screen: it adds to the inherited forward-config fields
 * one string flag, which starts as "0" and is read and written through its getter and setter.
 */
package jp.co.sysarex.apl.xciot.frd.file;

import jp.co.sysarex.apl.common.cmd.ForwardConfigBean;

/**
 * ファイル（CSV）　転送設定編集画面　入力Bean
 * 
 *
 */
public class Csv1000Bean extends ForwardConfigBean {

	/** シリアルバージョン */
	private static final long serialVersionUID = -2462535671057672179L;

	private String valueNameForceUpdate = "0";

	/**
	 * コンストラクタ
	 */
	public Csv1000Bean() {
		super();
	}

	public String getValueNameForceUpdate() {
		return this.valueNameForceUpdate;
	}

	public void setValueNameForceUpdate(String valueNameForceUpdate) {
		this.valueNameForceUpdate = valueNameForceUpdate;
	}
}
