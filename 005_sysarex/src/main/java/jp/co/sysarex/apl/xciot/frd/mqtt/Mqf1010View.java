/*
 * Backs the MQTT topic data settings screen. On every request with data JSON, doExecute rewrites a
 * text-type column mapping to exactly one TEXT column of type str, which is the field forward()
 * reads for text payloads. On columnEdit it passes options that fix that column. It then runs the
 * common init and handles back, save or redisplay of the mqf1010 JSP. doValidate requires a column
 * mapping on save and clears the action on any error.
 */
package jp.co.sysarex.apl.xciot.frd.mqtt;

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
import jp.co.sysarex.config.forward.ForwardManager;
import jp.co.sysarex.process.forward.ForwardProcessManager;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.CommandExecuteException;
import jp.co.sysarex.xc.webfw.exception.ValidateException;

/**
 * MQTTファイル転送設定 View
 * 
 */
public class Mqf1010View extends ForwardDataConfigView {

	/** CLASSNAME */
	private static String CLASSNAME = Mqf1010View.class.getName();
	
	public ForwardMessage doExecute(RequestContext requestContext, ResponseContext responseContext,
									FormBean formBean, ForwardMessageManager forwardManager) throws CommandExecuteException {

		final String METHODNAME = "doExecute";

		ForwardManager forwardManager2 = ForwardManager.getInstance();
		ForwardProcessManager forwardProcessManager = ForwardProcessManager.getInstance();
		
		// ---- START ----
		XCWebLog.info("START");

		// リクエストからFormBeanを取得
		Mqf1010Bean inBean = (Mqf1010Bean) formBean;

		// 一覧の更新値を保持するFormBean
		Mqf1010Bean outBean = (Mqf1010Bean) inBean;
		if (outBean == null) {
			outBean = new Mqf1010Bean();
		}

		try {
			Map jsonMap = null;
			if(inBean.getDataJson() != null && inBean.getDataJson().length() != 0) {
				jsonMap = JsonUtils.toMap(inBean.getDataJson());

				String columnMappingJson = (String)jsonMap.get("columnMappingJson");
				if(columnMappingJson != null && !"".equals(columnMappingJson)) {
					List<Object> list = JsonUtils.toArray(columnMappingJson);

					String type = (String)jsonMap.get("mqttTopicDataType");
					if("text".equals(type)) {

						// テキスト形式では TEXT 項目1件のみとする
						while(list.size() > 1) {
							list.remove(list.size() - 1);
						}

						Map textmap = null;
						// An empty list gets a new entry with a random UUID as its id. An existing
						// first entry keeps its own id and other fields.
						if(list.size() == 0) {
							textmap = new HashMap();
							list.add(textmap);

							textmap.put("id", UUID.randomUUID().toString());
						}else {

							textmap = (Map)list.get(0);
						}

						// Name and type are always overwritten, so the one column is TEXT/str
						// whatever the user chose.
						textmap.put("cn", "TEXT");
						textmap.put("typ", "str");

						ObjectMapper mapper = new ObjectMapper();
						String json = mapper.writeValueAsString(list);
						
						// The list is serialized back into the map, and the map back into the
						// bean, so later steps and the save see the normalized JSON.
						jsonMap.put("columnMappingJson", json);
						inBean.setDataJson(mapper.writeValueAsString(jsonMap));
					}
				}
			}

			if(inBean.isCommandAction("columnEdit")) {

				if(jsonMap == null) {
					jsonMap = new LinkedHashMap();
				}
				if(inBean.getDataJson() != null && inBean.getDataJson().length() != 0) {
					// Re-reads the data JSON, which at this point already holds the normalized
					// mapping.
					jsonMap = JsonUtils.toMap(inBean.getDataJson());
				}

				String type = (String)jsonMap.get("mqttTopicDataType");
				if("text".equals(type)) {
					// For text topics, the column editor gets a fixed column set with a TEXT/str
					// default.
					Frd5000Bean.Frd5000Options options = new Frd5000Bean.Frd5000Options();
					
					options.setFixedColumn(true);
					options.addDefaultValues(Frd5000Bean.Frd5000DefaultValue.create("TEXT", "str", "0", "", ""));

					ObjectMapper mapper = new ObjectMapper();
					inBean.setOptionsJson(mapper.writeValueAsString(options));
				}
			}

			
			// A non-null result from the common init ends the request. Exceptions from the
			// normalization or init are printed, and the command handling continues.
			ForwardMessage forward = super.processInit(requestContext, responseContext, inBean, forwardManager);
			if(forward != null) {
				return forward;
			}

		}catch(Exception e1) {
			
			e1.printStackTrace();
		}
		
		//戻る
		if (inBean.isCommandAction("back")) {
			return super.processBack(requestContext, responseContext, inBean, forwardManager);
		}

		// 保存
		if (inBean.isCommandAction("save")) {
			try {
				return super.processSave(requestContext, responseContext, inBean, forwardManager);
			}catch(Exception e) {
				//保存に失敗した場合はエラーを表示して再表示する
				e.printStackTrace();
				outBean.setErrorMsg("save", "保存に失敗しました。");
			}
		}

		if (inBean.isCommandAction("tag")) {
			ForwardDataConfigBean bean = (ForwardDataConfigBean)formBean;
		}

		//初回表示
		ForwardMessage forward = forwardManager.getJspForwardMessage("mqf1010", outBean);

		// ---- END ----
		XCWebLog.info("END");

		return forward;
	}

	public ForwardMessage doValidate(RequestContext requestContext, ResponseContext responseContext,
									FormBean formBean, ErrorMap errorMap, ForwardMessageManager forwardManager) throws ValidateException {

		final String METHODNAME = "doValidate";

		// ---- START ----
		XCWebLog.info("START");

		// Earlier messages are cleared first, so the error check below reflects only this
		// validation pass.
		formBean.clearErrorMsg();

		// 共通チェックを実行
		ForwardMessage forward = super.validate(requestContext, responseContext, formBean, errorMap,
												forwardManager);

		// リクエストからFormBeanを取得
		Mqf1010Bean inBean = (Mqf1010Bean) formBean;

		// 一覧の更新値を保持するFormBean
		Mqf1010Bean outBean = (Mqf1010Bean) inBean;
		if (outBean == null) {
			outBean = new Mqf1010Bean();
		}
		

		if (inBean.isCommandAction("save")) {

			XCAppManager appManager = XCAppManager.getInstance();

			
			Map jsonMap = JsonUtils.toMap(inBean.getDataJson());
			String columnMappingJson = (String)jsonMap.get("columnMappingJson");
			String folderName = (String)jsonMap.get("folderName");
			
			// A save without a column mapping gets an error.
			if(columnMappingJson == null || columnMappingJson.length() == 0) {
				outBean.setErrorMsg("columnMappingJson", "項目の選択は必須です。");
			}
			
		}
		// Any error on the bean clears the command, so doExecute redisplays the screen instead of
		// saving.
		if(formBean.hasErrorMsg()) {
			formBean.clearCommandAction();
		}

		// ---- END ----
		XCWebLog.info("END");

		return forward;
	}
	
}
