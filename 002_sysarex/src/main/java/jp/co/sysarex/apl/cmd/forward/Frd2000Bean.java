/*
 * Carries the protocol-selection screen's state between Frd2000View and its JSP. It holds the
 * protocol list as a script string in json, the chosen category and protocol code, and the session
 * key of the screen to return to.
 */
package jp.co.sysarex.apl.cmd.forward;

import jp.co.sysarex.apl.common.cmd.ConfigFormBean;

/**
 * 転送設定プロトコル選択画面ビーン
 */
public class Frd2000Bean extends ConfigFormBean {
	private static final long serialVersionUID = 1129488017641475460L;

	/** プロトコル一覧(JSON) */
    public	String				json               = null; 
    
    /**
     * Frd2000View replaces a null category or code with an empty string before display, and its
     * validation requires both values for the next action.
     */
    private String 				protocolCategory   = null;
    private	String 				protocolCd         = null;
    private String 				returnKey          = null;		// 呼び出し元の画面アクセス用セッションキー

	/**
	 * @return protocolCategory
	 */
	public String getProtocolCategory() {
		return protocolCategory;
	}

	/**
	 * @param protocolCategory セットする protocolCategory
	 */
	public void setProtocolCategory(String protocolCategory) {
		this.protocolCategory = protocolCategory;
	}

	/**
	 * @return protocolCd
	 */
	public String getProtocolCd() {
		return protocolCd;
	}

	/**
	 * @param protocolCd セットする protocolCd
	 */
	public void setProtocolCd(String protocolCd) {
		this.protocolCd = protocolCd;
	}

	/**
	 * @return returnKey
	 */
	public String getReturnKey() {
		return returnKey;
	}

	/**
	 * @param returnKey セットする returnKey
	 */
	public void setReturnKey(String returnKey) {
		this.returnKey = returnKey;
	}
    
}
