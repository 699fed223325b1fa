/*
 * Backs the SNMP data-setting screen, whose bean keeps a flat data JSON with dataNum, dataNameN,
 * dataTypeN and dataOIdN entries plus a nested columnMappingJson string. doValidate checks those
 * per-OID entries and clears the command action when any error is recorded. doExecute then
 * rebuilds columnMappingJson to match the OID rows, prepares options for the column-edit dialog,
 * and lets processInit end the request if it returns a forward. After that it handles the actions
 * test, back, save and select; select redirects to the OID selection screen. When no branch
 * returns, the snf1010 JSP is rendered with the same bean.
 */
package jp.co.sysarex.apl.xciot.frd.snmp;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.co.sysarex.apl.cmd.forward.Frd5000Bean;
import jp.co.sysarex.apl.common.cmd.ForwardDataConfigBean;
import jp.co.sysarex.apl.common.cmd.ForwardDataConfigView;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.config.forward.ForwardConfig;
import jp.co.sysarex.config.forward.ForwardDataConfig;
import jp.co.sysarex.config.forward.ForwardManager;
import jp.co.sysarex.process.forward.ForwardProcessManager;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolCommand;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolReadParams;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.CommandExecuteException;
import jp.co.sysarex.xc.webfw.exception.ValidateException;

public class Snf1010View extends ForwardDataConfigView {
	/** ソース識別用のパス付きクラス名 */
	private static String CLASSNAME = Snf1010View.class.getName();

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
		// Only the test branch uses these two managers: frdMng reads the forward config and
		// frdProcMng runs the command.
		ForwardManager frdMng = ForwardManager.getInstance();
		ForwardProcessManager frdProcMng = ForwardProcessManager.getInstance();
		//処理開始ログ
		XCWebLog.info("START");

		//ビジネスルールにより処理を分岐する。
		Snf1010Bean inBean = (Snf1010Bean) formBean;
		// outBean is the same object as inBean whenever a bean was passed in, so error messages
		// set on either one are seen on both.
		Snf1010Bean outBean = inBean;
		//nullの場合は初期画面登録
		if(outBean == null) {
			outBean = new Snf1010Bean();
		}
		// Any exception in JSON rewriting, option building or processInit is printed and
		// swallowed, and the request goes on with whatever dataJson state was reached.
		try {
			// An empty or missing dataJson skips the rebuild, and so does an empty
			// columnMappingJson.
			if(inBean.getDataJson() != null && inBean.getDataJson().length() != 0) {
				Map<String, Object> dataJsonMap = JsonUtils.toMap(inBean.getDataJson());
				String columnMappingJson = (String)dataJsonMap.get("columnMappingJson");		//OIDの名称補正
				if(columnMappingJson != null && !"".equals(columnMappingJson)) {
					List<Object> list = JsonUtils.toArray(columnMappingJson);
					// dataNum is stored as a string, so a missing or non-numeric value throws here
					// and skips the rest of this try block, including processInit.
					int dataNum = Integer.parseInt((String)dataJsonMap.get("dataNum"));			//OID数編集
					// Drops trailing entries until the size equals dataNum; for example, 5 entries
					// with dataNum 3 lose indexes 4 and 3 and keep 0 to 2.
					while(list.size() > dataNum) {
						list.remove(list.size()-1);
					}
					for (int i = 0; i < dataNum; i++) {														//OID設定値の補正
						Map<String, Object> map = null;
						// Existing entries keep their id and get only cn and typ overwritten,
						// while missing ones are created with a random UUID id. Example: 2 entries
						// and dataNum 4 update indexes 0 and 1 and create 2 and 3.
						if(i >= list.size()) {
							map = new HashMap<String, Object>();
							list.add(map);
							map.put("id", UUID.randomUUID().toString());
						}else {
							map = (Map<String, Object>)list.get(i);
						}
						String name = (String)dataJsonMap.get("dataName"+i);
						String type = (String)dataJsonMap.get("dataType"+i);
						map.put("cn", name);
						map.put("typ", type);
					}

					// The list is serialized back into a string placed inside the outer map, so
					// columnMappingJson stays a JSON string within the data JSON rather than a
					// nested array.
					ObjectMapper mapper = new ObjectMapper();
					String json = mapper.writeValueAsString(list);
					dataJsonMap.put("columnMappingJson", json);
					inBean.setDataJson(mapper.writeValueAsString(dataJsonMap));
				}
			}

			//項目選択ダイアログ用のオプションを設定
			if(inBean.isCommandAction("columnEdit")) {
				// Each OID row becomes one default row in the dialog options, with data length "0"
				// and an empty unit and comment; the result is serialized into optionsJson.
				Frd5000Bean.Frd5000Options options = new Frd5000Bean.Frd5000Options();
				options.setFixedColumn(true);				//列の固定

				// When dataJson is empty this map stays empty, dataNum is null, parseInt throws,
				// and the catch below skips processInit.
				Map<String, Object> dataJsonMap = new LinkedHashMap<String, Object>();
				if(inBean.getDataJson() != null && inBean.getDataJson().length() != 0) {
					dataJsonMap = JsonUtils.toMap(inBean.getDataJson());
				}

				int dataNum = Integer.parseInt((String)dataJsonMap.get("dataNum"));
				for (int i = 0; i < dataNum; i++) {
					String name = (String)dataJsonMap.get("dataName"+i);				//OID名称
					String type = (String)dataJsonMap.get("dataType"+i);				//OIDデータ型

					Frd5000Bean.Frd5000DefaultValue defaultValueData = Frd5000Bean.Frd5000DefaultValue.create(
							name, type, "0",			//OID名称,OIDデータ型,OIDデータ長
							"",							//単位
							""							//コメント
					);
					options.addDefaultValues(defaultValueData);

				}
				ObjectMapper mapper = new ObjectMapper();
				inBean.setOptionsJson(mapper.writeValueAsString(options));
			}

			// processInit runs after the rewrite so that it sees the normalized JSON; a non-null
			// forward ends the request here.
			ForwardMessage forward = processInit(requestContext, responseContext, inBean, forwardManager);
			if(forward != null) {
				return forward;
			}

		} catch (Exception edit) {
			edit.printStackTrace();
		}

		//通信接続テスト
		if(formBean.isCommandAction("test")) {
			try {
				Map<String, Object> valueJsonMap = JsonUtils.toMap(inBean.getDataJson());

				ForwardDataConfig dataConfig = new ForwardDataConfig();								//設定データを復元
				//設定内容を読み出し
				if(inBean.getDataUCd() == null || inBean.getDataUCd().length() == 0) {			//新規
					// A setting that has not been saved yet has no dataUCd, so a random one is
					// made for this test run.
					dataConfig.setDataUCd(UUID.randomUUID().toString());						//設定UUID
				}else {																				//読込
					dataConfig.setDataUCd(inBean.getDataUCd());
				}
				dataConfig.setDataName(inBean.getDataName());										//設定名
				if(inBean.getDataJson() != null && inBean.getDataJson().length() != 0) {							//設定データのJsonをマップ化
					Map<String, Object> dataJsonMap = JsonUtils.toMap(inBean.getDataJson());
					//MapデータからConfigに展開
					for (String key : dataJsonMap.keySet()) {
						Object value = dataJsonMap.get(key);
						if(value == null) {
							continue;
						}
						dataConfig.setConfig(key, value);
					}
				}

				ForwardProtocolReadParams params = new ForwardProtocolReadParams();
				params.put("isTest", true);
				ForwardProtocolCommand cmd = new ForwardProtocolCommand("test", dataConfig, params);
				ForwardConfig config = frdMng.readForwardConfig(inBean.getConfigUCd());

				Object result = frdProcMng.executeTestCommand(config, dataConfig, cmd);
			}catch (Exception testEx) {
				testEx.printStackTrace();
			}
		}

		//Back押下時の処理
		if(inBean.isCommandAction("back")) {
			return processBack(requestContext, responseContext, inBean, forwardManager);
		}

		//保存実行
		if(inBean.isCommandAction("save")) {
			try {
				// If saving throws, an error message is set on the bean. The request then falls
				// through to the later branches and normally ends on the screen below.
				return processSave(requestContext, responseContext, inBean, forwardManager);
			}catch(Exception savEx) {
				savEx.printStackTrace();
				// The message goes under key "save" on the shared bean, so the final JSP forward
				// can display it.
				outBean.setErrorMsg("save", "設定の保存に失敗しました。");
			}
		}
		//タグアンタグ押下時の処理
		if(inBean.isCommandAction("tag")) {
			ForwardDataConfigBean dBean = (ForwardDataConfigBean)formBean;
		}

		//OID選択画面に遷移
		if(inBean.isCommandAction("select")) {
			// The return key is this screen's session key, which lets Snf1020View find this bean
			// in the session, write the chosen OID into it and redirect back. selectIndex carries
			// the OID row being edited.
			Snf1020Bean snf1020 = new Snf1020Bean();
			snf1020.setReturnKey(inBean.getSessionKey());					//受渡キー
			snf1020.setConfigUCd(inBean.getConfigUCd());					//設定ＵＣＤ
			snf1020.setDataUCd(inBean.getDataUCd());						//データＵＣＤ
			snf1020.setDataName(inBean.getDataName());						//設定名
			snf1020.setDataJson(inBean.getDataJson());						//初期値
			snf1020.setSelectIndex(inBean.getSelectIndex());				//選択Index
			ForwardMessage forward = forwardManager.getRedirectForwardMessage("../select_oid/", snf1020);

			//処理終了ログ
			XCWebLog.info("END");
			return forward;
		}

		//画面初期表示に対するフォワードメッセージ作成
		ForwardMessage forward = forwardManager.getJspForwardMessage("snf1010", outBean);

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

		//ビジネスルールにより処理を分岐する。
		formBean.clearErrorMsg();

		//入力チェック(NullCheck,規定文字数チェック、システムで指定された形式チェック、フォーマットチェック）
		ForwardMessage forward = validate(requestContext, responseContext, formBean, errorMap, forwardManager);

		Snf1010Bean inBean = (Snf1010Bean) formBean;
		Snf1010Bean outBean = inBean;
		if(outBean == null) {
			outBean = new Snf1010Bean();
		}

		// Saving requires a non-empty columnMappingJson. validate is then run again so that its
		// result, which replaces the first forward, comes after this error is set.
		if(inBean.isCommandAction("save")) {
			XCAppManager appMng = XCAppManager.getInstance();

			Map<String, Object> dataJsonMap = JsonUtils.toMap(inBean.getDataJson());

			String columnMappingJson = (String)dataJsonMap.get("columnMappingJson");
			if(columnMappingJson == null || columnMappingJson.length() == 0) {					//項目マッピングの値チェック
				outBean.setErrorMsg("columnMappingJson", "項目の選択は必須です。");
			}
			// 再度チェック
			forward = validate(requestContext, responseContext, formBean, errorMap, forwardManager);
		}
		// These checks run for save, test and columnEdit over all ten slots. Rows below dataNum
		// must have both a name and an OID, and no name or OID may repeat; the symbol check
		// applies to every slot.
		if(inBean.isCommandAction("save") || inBean.isCommandAction("test") || inBean.isCommandAction("columnEdit")) {
			Map<String, Object> valueJsonMap = JsonUtils.toMap(inBean.getDataJson());

			String deviceModelType = (String)valueJsonMap.get("deviceModelType");					//モデルタイプ
			String strDataNum = (String)valueJsonMap.get("dataNum");								//OID数
			int dataNum = Integer.parseInt(strDataNum);

			// Each map links a name or OID to the 1-based row where it was last seen, so a
			// duplicate names the earlier row. For example, if rows 0 and 2 are both named "temp",
			// row 2 reports OID-1.
			HashMap<String, String> nameMap = new HashMap<String, String>();	//OIDの名前マップ
			HashMap<String, String> oidMap = new HashMap<String, String>();		//OIDマップ
			for (int i = 0; i < 10; i++) {
				String strDataName = (String)valueJsonMap.get("dataName"+i);	//OID名称
				String strDataOId = (String)valueJsonMap.get("dataOId"+i);		//OID
				if(i < dataNum) {													//OID設定数

					if(strDataName == null || strDataName.length() == 0) {			//OIDの値チェック
						outBean.setErrorMsg("dataName"+i, "OID-"+(i+1)+"の名称が設定されていません。");
					}
					if(strDataOId == null || strDataOId.length() == 0) {			//OIDの値チェック
						// A missing OID is filed under the dataName key of its row, the same key
						// the name errors use.
						outBean.setErrorMsg("dataName"+i, "OID-"+(i+1)+"のOIDが設定されていません。");
					}
					if(strDataName != null && strDataName.length() != 0) {			//OIDの名称重複チェック
						if(nameMap.get(strDataName) != null) {
							outBean.setErrorMsg("dataName"+i, "OID-"+nameMap.get(strDataName)+"と名称が重複しています。");
						}
					}
					if(strDataOId != null && strDataOId.length() != 0) {			//OIDの重複チェック
						if(oidMap.get(strDataOId) != null) {
							outBean.setErrorMsg("dataName"+i, "OID-"+oidMap.get(strDataOId)+"とOIDが重複しています。");
						}
					}
				}

				//項目名チェック
				if (strDataName != null && (
					strDataName.contains("!") || strDataName.contains("\\") || strDataName.contains("\"") ||
					strDataName.contains("#") || strDataName.contains("$")  || strDataName.contains("%") ||
					strDataName.contains("&") || strDataName.contains("\'") || strDataName.contains("(") ||
					strDataName.contains(")") || strDataName.contains("*")  || strDataName.contains("+") ||
					strDataName.contains(",") || strDataName.contains("-")  || strDataName.contains(".") ||
					strDataName.contains("/") || strDataName.contains(":")  || strDataName.contains(";") ||
					strDataName.contains("<") || strDataName.contains("=")  || strDataName.contains(">") ||
					strDataName.contains("?") || strDataName.contains("@")  || strDataName.contains("[") ||
					strDataName.contains("\\")|| strDataName.contains("]")  || strDataName.contains("^") ||
					strDataName.contains("`") || strDataName.contains("{")  || strDataName.contains("|") ||
					strDataName.contains("}") || strDataName.contains("~"))
				) {
					// formBean is the same object as outBean, so this error counts for hasErrorMsg
					// below.
					formBean.setErrorMsg("dataName"+i, "項目名["+strDataName+"]に記号は使えません。例：!\"#$%&\'()*+,-./:;<=>?@[\\]^`{|}~");
				}

				nameMap.put(strDataName, (i+1)+"");
				oidMap.put(strDataOId, (i+1)+"");
			}

			// Clearing the command action means later isCommandAction checks for save, test or
			// columnEdit no longer match on this request.
			if(outBean.hasErrorMsg()) {
				outBean.clearCommandAction();
			}
		}
		// This also catches errors from validate or the symbol check when the action was something
		// other than save, test or columnEdit.
		if(formBean.hasErrorMsg()) {
			formBean.clearCommandAction();
		}

		//処理終了ログ
		XCWebLog.info("END");
		return forward;
	}
}
