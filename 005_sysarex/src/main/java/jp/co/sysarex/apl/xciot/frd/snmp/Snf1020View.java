/*
 * Serves the OID selection screen that Snf1010View redirects to. The back action goes through
 * processBack. Select finds the calling screen's Snf1010Bean in the session under returnKey,
 * stores the chosen OID on it and redirects to that screen's path. Otherwise the forward config
 * named by configUCd is read so that its URL can be shown. browseOid walks the device's OID tree
 * and returns it as JSON bytes, and any other request renders the snf1020 JSP. doValidate only
 * runs the shared validate.
 */
package jp.co.sysarex.apl.xciot.frd.snmp;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.co.sysarex.apl.common.cmd.ForwardDataConfigView;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.apl.xciot.snmp.SnmpViewUtil;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.config.forward.ForwardConfig;
import jp.co.sysarex.config.forward.ForwardDataConfig;
import jp.co.sysarex.config.forward.ForwardManager;
import jp.co.sysarex.process.forward.ForwardProcessManager;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolCommand;
import jp.co.sysarex.xc.webfw.ctrl.BinaryDataFormBean;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.SessionBean;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.CommandExecuteException;
import jp.co.sysarex.xc.webfw.exception.ValidateException;

import org.snmp4j.smi.VariableBinding;

public class Snf1020View extends ForwardDataConfigView {
	/** ソース識別用のパス付きクラス名 */
	private static String CLASSNAME = Snf1020View.class.getName();

	/**
	 * アクション経由フローの業務処理実装メソッド<BR>
	 * アクション経由フローとしての業務処理をコーディングし、Forwardメッセージを作成して返却する。<BR>
	 * @param requestContext	リクエストコンテキスト
	 * @param responseContext	レスポンスコンテキスト
	 * @param formBean	アクションフォームBean
	 * @param forwardManager	ForwardMessageManager
	 * @return Forwardメッセージ
	 * @throws CommandExecuteException 実行例外
	 */
	public ForwardMessage doExecute(RequestContext requestContext, ResponseContext responseContext, FormBean formBean, ForwardMessageManager forwardManager) throws CommandExecuteException {
		/** メソッド識別用のパス付きメソッド名 */
		final String METHODNAME = "doExecute";
		ForwardManager forwardMng = ForwardManager.getInstance();
		ForwardProcessManager frdProcMng = ForwardProcessManager.getInstance();
		//処理開始ログ
		XCWebLog.info("START");

		//ビジネスルールにより処理を分岐する。
		Snf1020Bean inBean = (Snf1020Bean) formBean;
		// outBean is the same object as inBean unless no bean was passed, so the device URL set
		// below reaches the rendered bean.
		Snf1020Bean outBean = inBean;
		//nullの場合は初期画面登録
		if(outBean == null) {
			outBean = new Snf1020Bean();
		}

		//戻るボタン押下時の処理
		if(inBean.isCommandAction("back")) {
			return processBack(requestContext, responseContext, inBean, forwardManager);
		}

		//OIDが選択された場合は、呼び出し元画面にもどる。
		if(inBean.isCommandAction("select")) {
			// If no SessionBean is found under the return key, the code falls through and this
			// screen is shown again.
			SessionBean sessionBean = getSessionBean(inBean.getReturnKey());
			if(sessionBean != null) {
				// The stored bean must be a Snf1010Bean, since only that screen's select action
				// sets this return key.
				Snf1010Bean snp1010 = (Snf1010Bean)sessionBean.inBean;
				snp1010.setSelectOId(inBean.getSelectOId());

				//オブジェクト選択時、SessionBeanからbeanを復元しredirect
				sessionBean.inBean.clearCommandAction();		//コマンドは抹消
				ForwardMessage forward = forwardManager.getRedirectForwardMessage(sessionBean.action.path, sessionBean.inBean);

				//処理終了ログ
				XCWebLog.info("END");
				return forward;
			}
		}

		//デバイス設定の読み込みとOIDツリーの取得
		try {
			String configUCd = inBean.getConfigUCd();
			ForwardDataConfig dConfig = new ForwardDataConfig();								//設定データを復元

			//デバイス設定読み取り
			ForwardConfig com = forwardMng.readForwardConfig(configUCd);
			outBean.setDeviceURL(com.getUrl());												//マップ対象のSNMPデバイスのURLを設定

			if(inBean.isCommandAction("browseOid")) {
				// The walk starts at root "1" with an empty data config. Its result is cast to a
				// list of VariableBinding, turned into hierarchical JSON bytes, and returned
				// directly as application/json instead of a JSP page.
				String root = "1";
				ForwardProtocolCommand cmd = new ForwardProtocolCommand("walk", root);
				Object result = frdProcMng.executeTestCommand(com, dConfig, cmd);
				List<VariableBinding> list = (List<VariableBinding>)result;
				byte[] bytes = SnmpViewUtil.createHierarchyJsonBinary(list);

				BinaryDataFormBean binaryBean = new BinaryDataFormBean();
				binaryBean.setContentType("application/json");
				binaryBean.setBinaryData(bytes);
				ForwardMessage forward = forwardManager.getBinaryDataForwardMessage(binaryBean);

				//処理終了ログ
				XCWebLog.info("END");
				return forward;
			}

			// Copies the bean's name, comment, cycle time and every non-null JSON entry into
			// dConfig with a fresh random UUID, in the same way as the test branch in Snf1010View.
			Map<String, Object> valueJsonMap = JsonUtils.toMap(inBean.getDataJson());
			//設定内容を読み出し
			dConfig.setDataUCd(UUID.randomUUID().toString());						//設定UUID
			dConfig.setDataName(inBean.getDataName());										//設定名
			dConfig.setDataComment(inBean.getComment());									//設定データコメント
			dConfig.setCycleTime(inBean.getCycleTime());									//サイクルタイム
			//MapデータからConfigに展開
			for (String key : valueJsonMap.keySet()) {
				Object value = valueJsonMap.get(key);
				if(value == null) {
					continue;
				}
				dConfig.setConfig(key, value);
			}
		}catch(Exception commEx) {
			commEx.printStackTrace();
		}


		//画面初期表示に対するフォワードメッセージ作成
		ForwardMessage forward = forwardManager.getJspForwardMessage("snf1020", outBean);

		//処理終了ログ
		XCWebLog.info("END");
		return forward;
	}

	/**
	 * アクション経由フローの入力値チェック実装メソッド<BR>
	 * アクション経由フローとしての入力値チェックをコーディングし、Forwardメッセージを作成して返却する。<BR>
	 * @param requestContext	リクエストコンテキスト
	 * @param responseContext	レスポンスコンテキスト
	 * @param formBean	アクションフォームBean
	 * @param errorMap	エラーマップ
	 * @param forwardManager	ForwardMessageManager
	 * @return Forwardメッセージ
	 * @throws ValidateException 入力チェック例外
	 */
	public ForwardMessage doValidate(RequestContext requestContext, ResponseContext responseContext, FormBean formBean, ErrorMap errorMap, ForwardMessageManager forwardManager) throws ValidateException {
		/** メソッド識別用のパス付きメソッド名 */
		final String METHODNAME = "doValidate";
		//処理開始ログ
		XCWebLog.info("START");

		//入力チェック(NullCheck,規定文字数チェック、システムで指定された形式チェック、フォーマットチェック）
		ForwardMessage forward = validate(requestContext, responseContext, formBean, errorMap, forwardManager);
		// A non-null forward from the shared validation ends this method at once.
		if(forward != null) {
			return forward;
		}

		Snf1020Bean inBean = (Snf1020Bean) formBean;
		Snf1020Bean outBean = inBean;
		//nullの場合は初期画面登録
		if(outBean == null) {
			outBean = new Snf1020Bean();
		}

		//処理終了ログ
		XCWebLog.info("END");
		return forward;
	}

}
