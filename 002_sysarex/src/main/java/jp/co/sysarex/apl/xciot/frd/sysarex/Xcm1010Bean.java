/*
 * Form bean type that Xcm1010View casts its input to; it adds no fields to ForwardDataConfigBean,
 * and its constructor only calls super.
 */
package jp.co.sysarex.apl.xciot.frd.sysarex;

import jp.co.sysarex.apl.common.cmd.ForwardDataConfigBean;

/**
 * XC通信サーバー通信設定請求のビューBeanです。
 */
public class Xcm1010Bean extends ForwardDataConfigBean  {
    /** serialVersionUID */
    private static final long serialVersionUID = -4211042573722382871L;
    
    
    /**
     * コンストラクタ。
     */
    public Xcm1010Bean() {
        super();
    }
}
