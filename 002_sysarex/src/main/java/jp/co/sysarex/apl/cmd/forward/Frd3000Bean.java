/*
 * Holds the forwarding-data detail screen's state. Frd1000View's edit action fills configUCd and
 * the return key with the list screen's session key.
 */
package jp.co.sysarex.apl.cmd.forward;

import jp.co.sysarex.apl.common.cmd.ForwardDataBean;
import jp.co.sysarex.apl.common.cmd.ForwardDataConfigBean;

/**
 * 転送データ設定詳細画面ビーン
 */
public class Frd3000Bean extends ForwardDataConfigBean {
	private static final long serialVersionUID = 1129488017641475460L;
	
	public	boolean 			isXCMqsMode    = false;		// XC-MQSモードか否か
	public	boolean 			isXCINODataMode  = false;	// XC-INOのデータモードか否か
    /**
     * Starts as an empty array rather than null.
     */
    public	ForwardDataBean[] 	recordList     = new ForwardDataBean[0];
    /**
     * Kept in this class because getReturnKey and setReturnKey are overridden to read and write
     * this field.
     */
    private String          	returnKey      = null;		// 呼び出し元の画面アクセス用セッションキー
    private String      		newValueName   = null;

	/**
	 * @return newValueName
	 */
	public String getNewValueName() {
		return newValueName;
	}

	/**
	 * @param newValueName セットする newValueName
	 */
	public void setNewValueName(String newValueName) {
		this.newValueName = newValueName;
	}

	/* (非 Javadoc)
	 * @see jp.co.sysarex.xc.webfw.ctrl.FormBean#getReturnKey()
	 */
	@Override
	public String getReturnKey() {
		return returnKey;
	}

	/* (非 Javadoc)
	 * @see jp.co.sysarex.xc.webfw.ctrl.FormBean#setReturnKey(java.lang.String)
	 */
	@Override
	public void setReturnKey(String returnKey) {
		this.returnKey = returnKey;
	}

}
