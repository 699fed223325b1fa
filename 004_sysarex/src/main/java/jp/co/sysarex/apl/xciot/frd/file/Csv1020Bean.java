/*
 * Form bean for the CSV file-selection screen. It holds the share-list flag and the file entries
 * to list, plus the selection state and the keys used to return to the calling screens.
 */
package jp.co.sysarex.apl.xciot.frd.file;

import jp.co.sysarex.apl.common.cmd.ForwardDataConfigBean;
import jp.co.sysarex.protocol.smb.XCSmbClient;

/**
 * ファイル（CSV）　ファイル選択画面　入力Bean
 * 
 */
public class Csv1020Bean extends ForwardDataConfigBean {

	/** シリアルバージョン */
	private static final long serialVersionUID = 641499928856313217L;

	/**
	 * Public fields set directly by callers: the share browse on the edit screen sets the flag to
	 * true and fills the list, and the output-field screen leaves both defaults.
	 */
	public boolean isShareListMode = false;
	/**
	 * Starts as an empty array, not null, so a bean built without results lists zero entries.
	 */
	public XCSmbClient.XCFileInfo[] recordList = new XCSmbClient.XCFileInfo[0];

	private String procType = null;
	private String selectFileName = null;
	private String parentFileName = null;
	/**
	 * Both views set this to their own session key, the same value they give as the return key.
	 */
	private String parentReturnKey = null;
	private boolean isPrevProtocolDetail = false;

	/**
	 * コンストラクタ
	 */
	public Csv1020Bean() {
		super();
	}

	public String getProcType() {
		return this.procType;
	}

	public void setProcType(String procType) {
		this.procType = procType;
	}

	public String getSelectFileName() {
		return this.selectFileName;
	}

	public void setSelectFileName(String selectFileName) {
		this.selectFileName = selectFileName;
	}

	public String getParentFileName() {
		return this.parentFileName;
	}

	public void setParentFileName(String parentFileName) {
		this.parentFileName = parentFileName;
	}

	public String getParentReturnKey() {
		return this.parentReturnKey;
	}

	public void setParentReturnKey(String parentReturnKey) {
		this.parentReturnKey = parentReturnKey;
	}

	public boolean isPrevProtocolDetail() {
		return this.isPrevProtocolDetail;
	}

	public void setPrevProtocolDetail(boolean isPrevProtocolDetail) {
		this.isPrevProtocolDetail = isPrevProtocolDetail;
	}
}
