/*
 * Form bean for the CSV output-field edit screen; it adds nothing to the inherited data-config
 * bean.
 */
package jp.co.sysarex.apl.xciot.frd.file;

import jp.co.sysarex.apl.common.cmd.ForwardDataConfigBean;

/**
 * ファイル（CSV）　出力フィールド編集　入力Bean
 * 
 */
public class Csv1010Bean extends ForwardDataConfigBean {

	/** シリアルバージョン */
	private static final long serialVersionUID = -4211042573722382871L;

	/**
	 * コンストラクタ
	 */
	public Csv1010Bean() {
		super();
	}

}
