/*
 * Form bean type for the xcm2010 screen; it adds nothing to ForwardDataConfigBean, and its
 * constructor only calls super.
 */
package jp.co.sysarex.apl.xciot.frd.sysarex;

import jp.co.sysarex.apl.common.cmd.ForwardDataConfigBean;

/**
 * xcm2010のBeanです。
 */
public class Xcm2010Bean extends ForwardDataConfigBean {
    /** serialVersionUID */
    private static final long serialVersionUID = -4211042573722382871L;

    /**
     * コンストラクタ。
     */
    public Xcm2010Bean() {
        super();
    }
}
