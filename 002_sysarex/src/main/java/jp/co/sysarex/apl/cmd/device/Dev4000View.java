/*
 * Handles the data-conversion settings screen for one device value: doExecute routes the request
 * and doValidate checks the submitted conversion definition. doExecute first lets processInit and
 * processBack end the request. On saveJson it merges the edited dataConvertJson into the valueJson
 * of the bean kept in the session under the return key, then redirects back to that caller.
 * Otherwise it flags whether conversion functions are allowed, adds a warning when tag or
 * forwarding settings use this value, and renders the dev4000 JSP. doValidate rejects column names
 * containing ASCII symbols and copies dataConvertJson into the bean's own valueJson.
 */
package jp.co.sysarex.apl.cmd.device;

import java.util.List;
import java.util.Map;

import jp.co.sysarex.apl.common.cmd.DeviceValueConfigBean;
import jp.co.sysarex.apl.common.cmd.DeviceValueConfigView;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.config.device.DeviceManager;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.SessionBean;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.CommandExecuteException;
import jp.co.sysarex.xc.webfw.exception.ValidateException;

/**
 * データ変換設定
 *
 */
public class Dev4000View extends DeviceValueConfigView {

	private static String CLASSNAME = Dev4000View.class.getName();

	/**
	 * 処理を実行します。
	 *
	 * @param requestContext リクエストコンテキスト
	 * @param responseContext レスポンスコンテキスト
	 * @param formBean FormBean
	 * @param forwardManager フォワード処理に備えるForwardMessageManager
	 * @return フォワード処理を表すForwardMessage
	 * @exception CommandExecuteException 処理に失敗した場合
	 */
	public ForwardMessage doExecute(RequestContext requestContext, ResponseContext responseContext, FormBean formBean, ForwardMessageManager forwardManager) throws CommandExecuteException {
		String METHODNAME = "doExecute";

		XCWebLog.info("START");
		ForwardMessage forward = null;
		Dev4000Bean inBean = (Dev4000Bean)formBean;
		Dev4000Bean outBean = inBean;
		if (outBean==null) {
			outBean = new Dev4000Bean();
		}
		
		// 初期化
		try {
			// A non-null forward from processInit ends the request here; any exception it throws
			// is only printed, and the request carries on with the steps below.
			ForwardMessage initFwd = this.processInit(requestContext, responseContext, inBean, forwardManager);
			if (initFwd!=null) {
				return initFwd;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// 一覧に戻る
		if (inBean.isCommandAction("back")) {
			// The back command is tested before saveJson, so a request routed here never writes
			// into the session bean.
			return this.processBack(requestContext, responseContext, inBean, forwardManager);
		}

		// 確定ボタンを押下した場合は、呼び出し元の画面に戻る
		if (!inBean.hasErrorMsg() && inBean.isCommandAction("saveJson")) {

			// 保持されたFormBeanを取り出す
			SessionBean sessionBean = this.getSessionBean(inBean.getReturnKey());
			// ページからの情報を突っ込む
			if(sessionBean != null) {
				// Only a DeviceValueConfigBean gets a new action (jsonReturn) below; any other
				// stored bean is redirected with its action just cleared. If getSessionBean
				// returns null, saveJson falls through and this screen is drawn again instead.
				sessionBean.inBean.clearCommandAction();
				
				if (sessionBean.inBean instanceof DeviceValueConfigBean) {
					DeviceValueConfigBean returnBean = (DeviceValueConfigBean)sessionBean.inBean;
					
					// 確定された情報を「Json設定」に設定すべく、valueJsonを編集し、valueJsonをJsp側に返す。
					String strValueJson = returnBean.getValueJson();
					// Only the dataConvertJson key is replaced, and the caller's other keys stay.
					// The edited text is put in as a String without parsing it, so a valueJson
					// holding only valueType gains a dataConvertJson entry whose value is the
					// whole conversion JSON as text.
					Map<String, Object> valueJson = JsonUtils.toMap(strValueJson);
					valueJson.put("dataConvertJson", inBean.getDataConvertJson());
					returnBean.setValueJson(JsonUtils.toJson(valueJson));
					
					// システム固有の共通処理
					returnBean.setCommandAction("jsonReturn");
				}
				
				// 直前の画面に戻る
				forward = forwardManager.getRedirectForwardMessage(sessionBean.action.path, sessionBean.inBean);

				// END is logged here and at the end, but not on the init or back returns.
				XCWebLog.info("END");
				return forward;
			}
		}
		
		// バイトオーダー設定を使うbyte/ubyte型の場合は変換関数を許可する
		try {
			// A parse failure or a non-String value is swallowed, leaving isAllowConvFunc as it
			// was. Example: useByteOrderConfig "1" with valueType "ubyte" sets it true; "1" with
			// "int", or "0" with "byte", does not.
			Map<String, Object> valueJsonMap = JsonUtils.toMap(inBean.getValueJson());
			String useByteOrderConfig = (String)valueJsonMap.get("useByteOrderConfig");
			String valueType = (String)valueJsonMap.get("valueType");
			if ("1".equals(useByteOrderConfig)) {
				if ("byte".equals(valueType) || "ubyte".equals(valueType)) {
					outBean.isAllowConvFunc = true;
				}
			}
		} catch(Exception e) {
		}
		
		// 利用箇所の確認
		DeviceManager deviceMng = DeviceManager.getInstance();
		// Both lookups use only valueUCd. The warnings are set under the usedSetting key after the
		// saveJson check, so they cannot stop a save in this request. When both uses are found,
		// the single combined message is set rather than two.
		boolean isTagUsed = deviceMng.isTagUsed(inBean.getValueUCd());
		boolean isForwardUsed = deviceMng.isForwardUsed(inBean.getValueUCd());
		if (isTagUsed && isForwardUsed) {
			formBean.setErrorMsg("usedSetting", "この設定が転送設定、タグ設定で利用されているため、変更を行うと正常な処理ができなくなる可能性があります。");
		} else if(isTagUsed) {
			formBean.setErrorMsg("usedSetting", "この設定がタグ設定で利用されているため、変更を行うと正常な処理ができなくなる可能性があります。");
		} else if(isForwardUsed) {
			formBean.setErrorMsg("usedSetting", "この設定が転送設定で利用されているため、変更を行うと正常な処理ができなくなる可能性があります。");
		}

		// 画面描画: 上記処理パスでないケースは「jspがみるためのBeanそのままをjspにて画面描画」となる
		forward = forwardManager.getJspForwardMessage("dev4000", outBean);

		// Reached whenever no earlier branch returned, including saveJson with no session bean;
		// the JSP gets outBean with any warning set above.
		XCWebLog.info("END");
		return forward;
	}

	/**
	 *
	 * 入力チェックを行います。
	 *
	 * @param requestContext リクエストコンテキスト
	 * @param responseContext レスポンスコンテキスト
	 * @param formBean FormBean
	 * @param errorMap 入力チェック時のエラー情報を保持するErrorMap
	 * @param forwardManager フォワード処理に備えるForwardMessageManager
	 * @return フォワード処理を表すForwardMessage
	 * @exception ValidateException 処理に失敗した場合
	 */
	public ForwardMessage doValidate(
		RequestContext requestContext,
		ResponseContext responseContext,
		FormBean formBean,
		ErrorMap errorMap,
		ForwardMessageManager forwardManager) throws ValidateException {

		String METHODNAME = "doValidate";

		XCWebLog.info("START");
		ForwardMessage forward = null;
		Dev4000Bean inBean = (Dev4000Bean)formBean;
		Dev4000Bean outBean = inBean;
		if (outBean==null) {
			outBean = new Dev4000Bean();
		}

		String configUCd = inBean.getConfigUCd();
		if(configUCd == null || configUCd.length() == 0) {
			
		}

		/* データ変換JSON編集 */
		String json = inBean.getDataConvertJson();
		// データがある場合のみチェックする。
		if (json!=null && json.length()!=0) {
			// Checks run only for a non-empty dataConvertJson; a null map from toMap skips both
			// the column check and the valueJson merge.
			Map<String, Object> dataConvMap = JsonUtils.toMap(json);
			if (dataConvMap!=null) {

				// 設定されたデータ変換の内容を「Json設定」に設定すべく、valueJsonを編集し、valueJsonをJsp側に返す。
				
				List<Object> columns = (List<Object>)dataConvMap.get("columns");
				// A missing columns entry counts as zero columns. Each column's name is checked on
				// its own, so several bad names each call setErrorMsg with the same key.
				for(int i = 0; columns != null && i < columns.size(); i++) {
					Map<String, Object> column = (Map<String, Object>)columns.get(i);
					try {
						// A null name or a non-String value throws here, from the cast or the
						// contains calls, and the catch below sets the generic data error in place
						// of the symbol error.
						String name = (String)column.get("name");
						// チェック
						if (     name.contains("!")
							  || name.contains("\\")
							  || name.contains("\"")
							  || name.contains("#")
							  || name.contains("$")
							  || name.contains("%")
							  || name.contains("&")
							  || name.contains("'")
							  || name.contains("(")
							  || name.contains(")")
							  || name.contains("*")
							  || name.contains("+")
							  || name.contains(",")
							  || name.contains("-")
							  || name.contains(".")
							  || name.contains("/")
							  || name.contains(":")
							  || name.contains(";")
							  || name.contains("<")
							  || name.contains("=")
							  || name.contains(">")
							  || name.contains("?")
							  || name.contains("@")
							  || name.contains("[")
							  || name.contains("\\")
							  || name.contains("]")
							  || name.contains("^")
							  || name.contains("`")
							  || name.contains("{")
							  || name.contains("|")
							  || name.contains("}")
							  || name.contains("~")
							) {
							// Example: the name temp-1 fails on the hyphen, while temp_1 passes
							// because underscore is not in the list; letters, digits and non-ASCII
							// characters also pass.
							formBean.setErrorMsg("dataConvertJson", "項目名[" + name + "]に記号は使えません。例：!\"#$%&\'()*+,-./:;<=>?@[\\]^`{|}~");
						}
					} catch (Exception e) {
						formBean.setErrorMsg("dataConvertJson", "項目データが異常です。再度登録を行ってください。");
					}
				}
				
				// The merged valueJson is written only to outBean, and nothing is merged when
				// valueJson is empty. forward is never assigned, so this method always returns
				// null.
				if (inBean.getValueJson() != null && inBean.getValueJson().length() != 0) {
					Map<String, Object> valueMap = JsonUtils.toMap(inBean.getValueJson());
					valueMap.put("dataConvertJson", json);
					outBean.setValueJson(JsonUtils.toJson(valueMap));
				}
			}
		}

		XCWebLog.info("END");
		return forward;
	}

}
