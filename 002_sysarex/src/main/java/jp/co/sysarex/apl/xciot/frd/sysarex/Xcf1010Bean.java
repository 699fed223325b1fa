/*
 * Extends the forward data config form bean with one extra string property and its plain accessor
 * pair; nothing else is added.
 */
package jp.co.sysarex.apl.xciot.frd.sysarex;

import jp.co.sysarex.apl.common.cmd.ForwardDataConfigBean;

/**
 * XC GATE 転送先連携データ設定画面Bean
 *
 */
public class Xcf1010Bean extends ForwardDataConfigBean {
	private static final long serialVersionUID = -4211042573722382871L;

	// CSVコンテンツ(Base64形式)
	private String csvFileBase64 = null;
	public String getCsvFileBase64() {
		return csvFileBase64;
	}
	public void setCsvFileBase64(String csvFileBase64) {
		this.csvFileBase64 = csvFileBase64;
	}
	
}
