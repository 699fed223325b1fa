/*
 * Form bean for xcm2000. It adds one string field to ForwardConfigBean, valueNameForceUpdate,
 * which defaults to "0" and has a plain getter and setter; Xcm2000View, as shown, never reads it.
 */
package jp.co.sysarex.apl.xciot.frd.sysarex;

import jp.co.sysarex.apl.common.cmd.ForwardConfigBean;

/**
 * xcm2000のビューBeanです。
 */
public class Xcm2000Bean extends ForwardConfigBean {
    /** serialVersionUID */
    private static final long serialVersionUID = -2462535671057672179L;
    
    /** 名前の強制上書き */
    private String valueNameForceUpdate = "0";
    
    /**
     * コンストラクタ。
     */
    public Xcm2000Bean() {
        super();
    }

	public String getValueNameForceUpdate() {
		return valueNameForceUpdate;
	}

	public void setValueNameForceUpdate(String valueNameForceUpdate) {
		this.valueNameForceUpdate = valueNameForceUpdate;
	}
    
}
