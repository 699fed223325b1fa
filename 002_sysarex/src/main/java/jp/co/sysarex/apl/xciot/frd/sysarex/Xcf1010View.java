/*
 * Drives the screen that maps a forward destination's report columns to data settings. doValidate
 * clears old messages and requires reportCd for "columnEdit" and "save". For "save" it also
 * requires columnMappingJson and runs the inherited validate, and it cancels the command whenever
 * a message remains. For "columnEdit", doExecute builds column-editor options and stores them in
 * the bean as JSON. These options hold the edit columns, extra data types, help messages and one
 * default row per report column. The rows are taken from the screen's existing columnMappingJson
 * or, failing that, from a report fetched through XcDataForwardProtocol. After processInit,
 * doExecute sends a test command for "test", returns for "back" or "save", and otherwise renders
 * JSP "xcf1010".
 */
package jp.co.sysarex.apl.xciot.frd.sysarex;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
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
import jp.co.sysarex.process.device.protocol.ProtocolException;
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

/**
 * 連携データ設定登録画面制御<br>
 *
 */
public class Xcf1010View extends ForwardDataConfigView {
	private static String CLASSNAME = Xcf1010View.class.getName();
	
	@Override
	public ForwardMessage doExecute(
			RequestContext req,
			ResponseContext res,
			FormBean bean,
			ForwardMessageManager mng) throws CommandExecuteException {

		final String METHODNAME = "doExecute";
		ForwardManager frdMng = ForwardManager.getInstance();
		ForwardProcessManager frdProcMng = ForwardProcessManager.getInstance();
		
		//###################################################
		// コマンド受取/チェック
		//###################################################

		
		XCWebLog.info("START");
		
		// 入力チェック
		Xcf1010Bean inBean = (Xcf1010Bean)bean;
		
		// bean 初期化
		Xcf1010Bean outBean = inBean;
		// The closing render uses outBean, so a new bean stands in when none was passed.
		if (outBean == null) {
			outBean = new Xcf1010Bean();
		}
		
		//###################################################
		// 画面初期化処理
		//###################################################
		try {
			
			//###################################################
			// コマンド [35]：画面制御：[項目編集]ボタン
			//###################################################
			if (inBean.isCommandAction("columnEdit")) {
				
				// カラム設定の指定
				Frd5000Bean.Frd5000Options options = new Frd5000Bean.Frd5000Options();
				options.setFixedColumn(true);
				options.setFieldNameCheckThrow(true);
				// Three editable columns are added: tagType as free text, and priKey and delKey as
				// selects whose choices map "" to "---" and "key" to the check mark; the rows
				// built below fill these same keys.
				options.addEditColumn(new Frd5000Bean.Frd5000EditColumn("タグ",					90, "tagType", 	"text", 	null,										false));
				options.addEditColumn(new Frd5000Bean.Frd5000EditColumn("更新キー",				90, "priKey", 	"select", 	new String[][]{{"","---"},{"key","✔"}},		false));
				options.addEditColumn(new Frd5000Bean.Frd5000EditColumn("削除キー",				90, "delKey", 	"select", 	new String[][]{{"","---"},{"key","✔"}},		false));

				// Registers three extra data type codes, date, time and timestamp, each with a
				// display label.
				options.addCustomForwardDataType(new Frd5000Bean.Frd5000CustomDataType("date", 			"日付(数値)"));
				options.addCustomForwardDataType(new Frd5000Bean.Frd5000CustomDataType("time", 			"時刻(数値)"));
				options.addCustomForwardDataType(new Frd5000Bean.Frd5000CustomDataType("timestamp", 	"タイムスタンプ(数値)"));

				// Help lines for the editor: five are blue, and the one about deletion via
				// "enable" is red; the second embeds EnumForwardEnableTag's help text, so it
				// follows that enum's list of forwardable tags.
				options.addCustomForwardMessage(new Frd5000Bean.Frd5000CustomMessage("・タグが「STATIC」の項目は実績に自動付与される基本項目です。", "#0000FF"));
				options.addCustomForwardMessage(new Frd5000Bean.Frd5000CustomMessage("・転送が可能なタグは「" + XcDataForwardProtocol.EnumForwardEnableTag.getForwardEnableHelpMessage() + "」です。","#0000FF"));
				options.addCustomForwardMessage(new Frd5000Bean.Frd5000CustomMessage("・データ形式が「日付（数値）」、「時刻（数値）」、「タイムスタンプ（数値）」の項目は転送する値にシリアル値が送信されるよう設定してください。","#0000FF"));
				options.addCustomForwardMessage(new Frd5000Bean.Frd5000CustomMessage("・数値タグ（タグ項目：NUMERIC）は整数部、小数部合計で小数点を含めず16桁以下(うち小数部の桁数は最大10桁まで）の値を設定してください。","#0000FF"));
				options.addCustomForwardMessage(new Frd5000Bean.Frd5000CustomMessage("・承認タグ（タグ項目：APPROVE）は「0、1、2」いずれかの値を設定してください。一致しない場合「0」として送信します。内容は「0:未選択、1:OK、2：NG」になります。","#0000FF"));
				options.addCustomForwardMessage(new Frd5000Bean.Frd5000CustomMessage("・項目名「enable」の項目に「0」を送信すると対象の実績の削除を行います。未設定もしくは「0」以外の値の場合は有効な実績として転送します。","#FF0000"));

				// [項目編集]ボタン押下後のみ表示
				ArrayList<Object> array = new ArrayList<Object>();
				// Starting from an empty map lets the lookup below return null instead of failing
				// when dataJson is null or empty.
				Map<String, Object> dataRow = new LinkedHashMap<String, Object>();

				if (inBean.getDataJson() != null && inBean.getDataJson().length() != 0) {
					dataRow = JsonUtils.toMap(inBean.getDataJson());
				}
				
				// 画面パラメータにすでに設定したカラム情報が存在したら読み込み
				// ※既存項目マッピングが編集されている場合は画面項目を優先
				String columnMappingJson = (String)dataRow.get("columnMappingJson");
				// A non-empty mapping skips the remote report fetch completely, and its rows are
				// reused as they stand.
				if (columnMappingJson != null && !"".equals(columnMappingJson)) {
					array = JsonUtils.toArray(columnMappingJson);
				} else {
				
					//#######################################################
					// カラム情報の初回移送時は転送先の帳票情報から変換
					//#######################################################
					try {
						// Only non-null form values are copied into a fresh ForwardDataConfig, so
						// getReport sees what is on the screen, such as the reportCd that
						// doValidate requires.
						ForwardConfig frdCfg = frdMng.readForwardConfig(inBean.getConfigUCd());
						ForwardDataConfig dataCfg = new ForwardDataConfig();
						
						// FormBeanからカラム設定情報作成
						for (String key : dataRow.keySet()) {
							Object value = dataRow.get(key);
							if (value == null) {
								continue;
							}
							dataCfg.setConfig(key, value);
						}
						
						
						// 転送経路の接続(ログイン)
						XcDataForwardProtocol proc = new XcDataForwardProtocol();
						// reload loads the stored forward config into the protocol before connect
						// is called, and getReport then runs on that connection.
						proc.reload(frdCfg);
						proc.connect();
						Map<String, Object> resultMap = proc.getReport(frdCfg, dataCfg);
						
						// resultMapが存在する場合のみ項目を作成
						if (resultMap != null) {
							// Under "reports", each key is a column code and each value a map read
							// for its "tag" and "typ".
							Map<String, Object> reportMap = (Map<String, Object>)resultMap.get("reports");
							for (String code : reportMap.keySet()) {
								
								// 帳票コードは除外
								if ("reportCd".equals(code)		// 伝票番号
										|| "reportUCd".equals(code)	// 伝票ユニークID
										|| "trxCd".equals(code)		// 拠点コード
										|| "actionCd".equals(code) 		// 伝票区分コード
										|| "entryTimestamp".equals(code) 	// 入力日付
									) {
									// These five codes never become editor rows.
									continue;
								}
								
								Map<String, Object> data = (Map<String, Object>)reportMap.get(code);
								LinkedHashMap temp = new LinkedHashMap<String, Object>();

								String tag = (String)data.get("tag");
								XcDataForwardProtocol.EnumForwardDataType dataType = XcDataForwardProtocol.EnumForwardDataType.getEnum((String)data.get("typ"), tag);
								
								boolean typ_disabled = false;
								// 転送可能なタグの判定
								typ_disabled = !XcDataForwardProtocol.EnumForwardEnableTag.isForwardEnable(tag);
								
								// タイプディセーブルの判定
								typ_disabled = typ_disabled || (dataType == XcDataForwardProtocol.EnumForwardDataType.TYPE_NONE);

								// 必須指定項目は、titleの場合
								ArrayList<String> requireFields = new ArrayList<String>();
								// Only the "title" column lists required fields (srcTyp and src);
								// every other column gets an empty list.
								if ("title".equals(code)) {
									requireFields.add("srcTyp");
									requireFields.add("src");
								}

								// Each fetch assigns new random ids, so ids are not stable across
								// fetches.
								temp.put("id", 				UUID.randomUUID().toString());	// ユニークID
								temp.put("cn", 				code);							// カラム名
								temp.put("typ", 			dataType.getDataType());		// データタイプ
								temp.put("srcType",			"0");							// ソースタイプ
								temp.put("src", 			"");							// ソース
								temp.put("srcFldTyp",		"");							// ソースフィールドタイプ
								temp.put("tagType", 		"STATIC".equals(tag) ? "STATIC" : tag);			// タグタイプ
								// The "title" column is preselected as the update key and "enable"
								// as the delete key; for example, "enable" gets priKey "" and
								// delKey "key".
								temp.put("priKey",			"title".equals(code) ? "key" : "");	// 更新キーとして指定されたもの
								temp.put("delKey",			"enable".equals(code) ? "key" : "");	// 削除キーとして指定されたもの
								// Stored as the strings "1"/"0" because the loop below reads it
								// back as a String and compares it with "1".
								temp.put("typ_disabled",	typ_disabled ? "1" : "0");		// データタイプ変更不可
								temp.put("requireFields",	requireFields);	// 必須項目

								// 配列項目追加
								array.add(temp);
							}
						}
						
					} catch (ProtocolException ex) {
						// The protocol error's own message is shown; any other failure gets a
						// generic one. Both cancel the command, and rows added before the failure
						// stay in the array.
						inBean.setErrorMsg("protocolError", ex.getMessage());
						inBean.clearCommandAction();
					} catch (Exception ex2) {
						inBean.setErrorMsg("unexpectedError", "予期せぬエラーが発生しました。");
						inBean.clearCommandAction();
					}
					
				}
				
				// 最終的なdefaultValuesに指定
				for (Object ary : array) {
					// Rows from either source are read through the same keys, so parsed mappings
					// and fetched rows feed the editor the same way.
					LinkedHashMap<String, Object> temp = (LinkedHashMap<String, Object>)ary;

					// 固定値指定
					String name = (String)temp.get("cn");
					String typ = (String)temp.get("typ");
					String srcType = (String)temp.get("srcType");
					String src = (String)temp.get("src");
					String srcFldTyp = (String)temp.get("srcFldTyp");
					String priKey = (String)temp.get("priKey");
					String delKey = (String)temp.get("delKey");
					String typ_disabled = (String)temp.get("typ_disabled");
					String tagType = (String)temp.get("tagType");
					ArrayList<String> requireFields = (ArrayList<String>)temp.get("requireFields");

					// One default value per row, built from name, type and source fields, with the
					// key, tag and lock settings added; it is disabled exactly when typ_disabled
					// is "1".
					options.addDefaultValues(Frd5000Bean.Frd5000DefaultValue.create(name, typ, srcType, src, srcFldTyp).setValue("priKey", priKey).setValue("delKey", delKey).setValue("typ_disabled", typ_disabled).setValue("tagType", tagType).setDisabled("1".equals(typ_disabled)).setRequireFields(requireFields));
						
				}
				
				ObjectMapper mapper = new ObjectMapper();
				// If Jackson fails to serialize the options, control jumps to the outer catch, and
				// processInit is skipped for this request.
				inBean.setOptionsJson( mapper.writeValueAsString(options));
			}
			

			// Runs after the columnEdit handling, so the options are already on the bean; a
			// non-null forward returns before test, back or save are handled.
			ForwardMessage forward = processInit(req, res, inBean, mng);
			if (forward != null) {
				return forward;
			}
			
		} catch (Exception ex) {
			// Failures here are only printed; the command checks and the render still run.
			ex.printStackTrace();
		}

		//###################################################
		// コマンド [10]：画面制御：[テスト送信]ボタン
		//###################################################
		if (bean.isCommandAction("test")) {
			
			try {
				Map<String, Object> dataRow = JsonUtils.toMap(inBean.getDataJson());
				ForwardDataConfig dataCfg = new ForwardDataConfig();
				
				// When dataUCd is empty, the test uses a random data ID.
				if (inBean.getDataUCd() == null || inBean.getDataUCd().length()==0) {
					dataCfg.setDataUCd(UUID.randomUUID().toString());
				} else {
					dataCfg.setDataUCd(inBean.getDataUCd());
				}
				
				// 表示名
				dataCfg.setDataName(inBean.getDataName());
				
				// 値
				if (inBean.getDataJson() != null && inBean.getDataJson().length() != 0) {
					// Non-null form values are copied into the config, the same way as in the
					// columnEdit path.
					Map<String, Object> dataMap = JsonUtils.toMap(inBean.getDataJson());
					for (String key : dataMap.keySet()) {
						Object value = dataMap.get(key);
						if (value == null) {
							continue;
						}
						dataCfg.setConfig(key, value);
					}
				}

				// API読み込み用パラメータ
				ForwardProtocolReadParams readParams = new ForwardProtocolReadParams();
				// The read parameters carry isTest=true, so the command is marked as a test.
				readParams.put("isTest", true);

				// アクションの「test」を指定し命令(Command)を作成
				ForwardProtocolCommand cmd = new ForwardProtocolCommand("test", dataCfg, readParams);

				ForwardConfig frdCfg = frdMng.readForwardConfig(inBean.getConfigUCd());

				// テスト送信要求命令を発効
				frdProcMng.executeTestCommand(frdCfg, dataCfg, cmd);

			} catch (Exception ex) {
				// A failed test send is only printed; the screen renders normally and shows no
				// message.
				ex.printStackTrace();
			}
			
		}
		
		
		//###################################################
		// コマンド [0]：画面制御：[戻る]ボタン
		//###################################################
		if (inBean.isCommandAction("back")) {
			return processBack(req, res, inBean, mng);
		}
		
		
		//###################################################
		// コマンド [16]：画面制御：[登録]ボタン
		//###################################################
		if (inBean.isCommandAction("save")) {
			try {
				// This uses the four-argument processSave, with no write callback; on failure the
				// "save" message is set and the same screen is rendered.
				return processSave(req, res, inBean, mng);
			} catch (Exception ex) {
				ex.printStackTrace();
				outBean.setErrorMsg("save", "登録に失敗しました。");
			}
		}

		if (inBean.isCommandAction("tag")) {
			ForwardDataConfigBean dataCfgBean = (ForwardDataConfigBean)bean;
		}

		// JSPファイルを指定して遷移
		ForwardMessage forward = mng.getJspForwardMessage("xcf1010", outBean);
		XCWebLog.info("END");
		
		return forward;
	}

	@Override
	public ForwardMessage doValidate(
			RequestContext req,
			ResponseContext res,
			FormBean bean,
			ErrorMap err,
			ForwardMessageManager mng) throws ValidateException {

		final String METHODNAME = "doValidate";

		//###################################################
		// 初期宣言
		//###################################################
		XCWebLog.info("START");
		ForwardMessage forward = null;

		// Clearing first means the final hasErrorMsg check depends on the messages set during this
		// validation.
		bean.clearErrorMsg();
		
		// 入力チェック
		Xcf1010Bean inBean = (Xcf1010Bean)bean;

		// bean 初期化
		Xcf1010Bean outBean = inBean;
		if (outBean == null) {
			outBean = new Xcf1010Bean();
		}

		//###################################################
		// コマンド [4]：画面制御：[項目編集]ボタン
		//###################################################
		if (inBean.isCommandAction("columnEdit")) {
			Map<String, Object> dataMap = JsonUtils.toMap(inBean.getDataJson());
			String title = (String)dataMap.get("reportCd");
			if (title == null || title.length()==0) {
				// A missing or empty reportCd cancels columnEdit, so no report fetch is attempted
				// without it.
				outBean.setErrorMsg("reportCd", "帳票番号を入力してください。");
				inBean.clearCommandAction();
			}
		}
		
		//###################################################
		// コマンド [6]：画面制御：[登録]ボタン
		//###################################################
		if (inBean.isCommandAction("save")) {
			XCAppManager appMng = XCAppManager.getInstance();
			
			Map<String, Object> dataMap = JsonUtils.toMap(inBean.getDataJson());
			String columnMappingJson = (String)dataMap.get("columnMappingJson");
			String title = (String)dataMap.get("reportCd");
			
			if (title == null || title.length()==0) {
				outBean.setErrorMsg("reportCd", "帳票番号を入力してください。");
				inBean.clearCommandAction();
			}
			
			// カラムマッピングJSONの存在チェック
			if (columnMappingJson == null || columnMappingJson.length()==0) {
				// This check does not clear the command itself; the final hasErrorMsg check
				// cancels it. For example, a save with a reportCd but no mapping gets one message
				// and is cancelled there.
				outBean.setErrorMsg("columnMappingJson", "項目の選択は必須です。");
			}

			// 親クラスの入力値チェック実施
			forward = this.validate(req, res, bean, err, mng);
		}
		
		// A message from any branch cancels the command, so doExecute does not act on invalid
		// input.
		if (bean.hasErrorMsg()) {
			bean.clearCommandAction();
		}
		
		XCWebLog.info("END");
		
		return forward;
	}

}
