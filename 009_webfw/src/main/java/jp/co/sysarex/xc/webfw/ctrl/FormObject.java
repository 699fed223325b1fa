package jp.co.sysarex.xc.webfw.ctrl;

/**
 * <pre>
 * フォームオブジェクト
 * </pre>
 * 本クラスを継承し、init()を作成すること。
 *
 */
public abstract class FormObject extends FormBean
{
    //!!!!!! DO NOT CHANGE! SERIAL ID !!!!!!!!!!!
    private static final long serialVersionUID = 1888224562452856615L;

    /**
     * init
     */
    public abstract void init();
}
