package jp.co.sysarex.xc.webfw.ctrl.forward;

import jp.co.sysarex.xc.webfw.ctrl.ActionInfo;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;

/**
 * {@code ValidateErrorForwardMessage} バリデーションエラー時のリダイレクト情報.<br>
 * <br>
 * 以下のような情報で構成される。<br>
 * <ol>
 *  <li>redirectPath : リダイレクトパス</li>
 * </ol>
 */
public class ValidateErrorForwardMessage extends RedirectForwardMessage {

    /** シリアライズキー */
    private static final long serialVersionUID = 1L;

    /** リダイレクトパス */
    private String redirectPath = null;

    /**
     * コンストラクタ
     *
     * @param actionInfo リクエスト情報
     */
    protected ValidateErrorForwardMessage(ActionInfo actionInfo, FormBean formBean) {
        super(actionInfo, formBean);
    }

    /**
     * @return the redirectPath
     */
    public String getRedirectPath() {
        return redirectPath;
    }

    /**
     * @param redirectPath リダイレクトパスを設定
     */
    public void setRedirectPath(String redirectPath) {
        this.redirectPath = redirectPath;
    }

    /**
     * Returns the redirect path held by this class, which is null until setRedirectPath is called;
     * no other message data is included.
     */
    public String toString() {
        return redirectPath;
    }
}
