package jp.co.sysarex.xc.webfw.ctrl.filter;

import jp.co.sysarex.common.exception.XCException;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.FilterExecuteException;

/**
 *  {@code ActionFilter} リクエスト情報に対して前処理を実装するフィルターの基本クラス.<br>
 */
public abstract class ActionFilter {

	/**
	 * リクエスト情報、レスポンス情報に対して、フィルタ処理を実行する.<br>
	 *
	 * @param request_C        リクエスト情報
	 * @param response_C       レスポンス情報
	 * @param formBean         フォームデータ
	 * @param forwardMng       画面遷移情報
	 *
	 *
	 * @return 画面遷移情報。nullを設定した場合、チェーンの画面遷移は実行されない。
	 */
	public abstract ForwardMessage doExecute(RequestContext request_C, ResponseContext response_C, FormBean formBean, ForwardMessageManager forwardMng)
		throws FilterExecuteException, XCException;

}
