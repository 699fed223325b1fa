package jp.co.sysarex.xc.webfw.ctrl;

import java.io.Serializable;

/**
 * <pre>
 * フォーム部品
 * </pre>
 *
 */
public abstract class FormParts implements Serializable
{
    //!!!!!! DO NOT CHANGE! SERIAL ID !!!!!!!!!!!
    private static final long serialVersionUID = 8120602119788967490L;

    /**
     * 初期化
     * @param param Stringパラメータ
     */
    public abstract void init(String param);
}
