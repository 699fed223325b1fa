/*
 * Handles the page that configures the values read from a device over SNMP. doExecute first stores
 * edit column options in the bean and runs processInit. It then handles "select" by redirecting to
 * the OID picker with a Snp1020Bean, handles "back" and "save", and otherwise redraws the
 * "snp1010" page. The picker returns through the session key passed as its return key: Snp1020View
 * sets the chosen OID on this bean in the session and redirects back. doValidate checks the name
 * and OID of up to ten data slots read from the bean's JSON value.
 */
package jp.co.sysarex.apl.xciot.dev.snmp;

import java.util.HashMap;
import java.util.Map;

import jp.co.sysarex.apl.cmd.device.Dev4000Bean;
import jp.co.sysarex.apl.common.cmd.DeviceValueConfigView;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.CommandExecuteException;
import jp.co.sysarex.xc.webfw.exception.ValidateException;

public class Snp1010View extends DeviceValueConfigView {
	
	private static String CLASSNAME = Snp1010View.class.getName();

	public ForwardMessage doExecute(RequestContext context,
			ResponseContext response, FormBean formBean,
			ForwardMessageManager forwardManager) throws CommandExecuteException {
		final String METHODNAME = "doExecute";
		XCWebLog.info("START");

		/*******************************
		 * 取得したBeanをInとする
		 *******************************/
		Snp1010Bean inBean = (Snp1010Bean)formBean;

		/*******************************
		 * 返却するBeanをOutとする
		 *******************************/
		Snp1010Bean outBean = inBean;
		if (outBean == null) {
			outBean = new Snp1010Bean();
		}

		/*******************************
		 * 初期画面描画
		 *******************************/
		try {
			// The options JSON is set before processInit, so the first drawing already has the
			// "time" column passed through createNoUse.
			Dev4000Bean.Dev4000Options options = new Dev4000Bean.Dev4000Options();
			options.addEditColumn(Dev4000Bean.Dev4000EditColumn.createNoUse("time", true));
			inBean.setOptionsJson(options.toJsonString());
			ForwardMessage initMessage = processInit(context, response, inBean, forwardManager);
			if (initMessage != null) {
				return initMessage;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		/*******************************
		 * OIDの選択
		 *******************************/
		if (inBean.isCommandAction("select")) {
			Snp1020Bean snp1020 = new Snp1020Bean();
			
			// This bean's session key becomes the picker's return key; Snp1020View uses it to find
			// this bean again and set selectOId on it.
			String returnKey = inBean.getSessionKey();
			
			snp1020.setReturnKey(returnKey);
			
			// The picker gets the same configuration code, value code, name and JSON, so it can
			// read the same device configuration.
			snp1020.setConfigUCd(inBean.getConfigUCd());
			snp1020.setValueUCd(inBean.getValueUCd());
			snp1020.setValueName(inBean.getValueName());
			snp1020.setValueJson(inBean.getValueJson());
			
			snp1020.setSelectIndex(inBean.getSelectIndex());
			
			ForwardMessage forward = forwardManager.getRedirectForwardMessage(
					"../select_oid/", snp1020);

			XCWebLog.info("END");
			
			/*******************************
			 * ページを返却
			 *******************************/
			return forward;
		}

		/*******************************
		 * 戻る
		 *******************************/
		if (inBean.isCommandAction("back")) {
			// 登録した情報を破棄して一覧画面へ戻る
			return processBack(context, response, inBean, forwardManager);
		}

		/*******************************
		 * 保存
		 *******************************/
		if (inBean.isCommandAction("save")) {
			try {
				return processSave(context, response, inBean, forwardManager);
			} catch (Exception e) {
				e.printStackTrace();
				// The save failure is recorded under the "save" key, and the page is drawn again
				// with the entered values.
				outBean.setErrorMsg("save", "保存に失敗しました。");
			}
		}

		XCAppManager.getInstance();
		
		/*******************************
		 * 返却するページを設定
		 *******************************/
		ForwardMessage forward = forwardManager.getJspForwardMessage("snp1010", outBean);

		XCWebLog.info("END");
		
		/*******************************
		 * ページを返却
		 *******************************/
		return forward;
	}

	public ForwardMessage doValidate(RequestContext context,
			ResponseContext response, FormBean formBean,
			ErrorMap errorMap, ForwardMessageManager forwardManager)
			throws ValidateException {
		final String METHODNAME = "doValidate";
		XCWebLog.info("START");

		/*******************************
		 * 基本バリデーション
		 *******************************/
		ForwardMessage forward = validate(context, response, formBean, errorMap, forwardManager);
		// A page returned by the inherited validation is sent back at once, and the slot checks
		// below are skipped.
		if (forward != null) {
			/*******************************
			 * ページを返却
			 *******************************/
			return forward;
		}

		// Beanの型合わせ
		Snp1010Bean inBean = (Snp1010Bean)formBean;
		Snp1010Bean outBean = inBean;
		if (outBean == null) {
			outBean = new Snp1010Bean();
		}
		
		// columnEdit1 is checked along with save and test, so editing columns also requires valid
		// slots.
		if (inBean.isCommandAction("save") 
				|| inBean.isCommandAction("test") 
				|| inBean.isCommandAction("columnEdit1")) {
    		Map<String, Object> valueJsonMap = JsonUtils.toMap(inBean.getValueJson());
    		String deviceModelType = (String) valueJsonMap.get("deviceModelType");
    		String strOptionNum = (String) valueJsonMap.get("dataNum");
    		// dataNum gives how many slots are in use; a missing or non-numeric value makes
    		// Integer.parseInt throw NumberFormatException. For example, "3" makes slots 0 to 2
    		// required.
    		int optionNum = Integer.parseInt(strOptionNum);
    		
    		/** 名称テンポラリ(Key:名称, Value:OID番号) */
    		HashMap<String, String> optionNameMap = new HashMap<String, String>();
    		/** OIDテンポラリ(Key:OID, Value:OID番号) */
    		HashMap<String, String> OIdMap = new HashMap<String, String>();

    		// Ten slots, dataName0..9 and dataOId0..9, are always read; the required and duplicate
    		// checks apply only below optionNum, while the symbol check applies to every slot.
    		for (int i = 0; i < 10; i++) {
        		String strOptionName = (String) valueJsonMap.get("dataName" + i);
        		String strOIdUCd = (String) valueJsonMap.get("dataOId" + i);
        		if (i < optionNum) {
					if (strOptionName == null || strOptionName.length() == 0) {
		    			// Messages number slots from 1, so slot index 0 is shown as OID-1.
		    			outBean.setErrorMsg("dataName" + i, ("OID-" + (i + 1) + "の名称が設定されていません。"));
					}
					if (strOIdUCd == null || strOIdUCd.length() == 0) {
		    			// The missing OID message is also stored under the dataName key of that
		    			// slot.
		    			outBean.setErrorMsg("dataName" + i, ("OID-" + (i + 1) + "のOIDが設定されていません。"));
					}

					
					// The maps hold only earlier slots, so a name is compared with slots before
					// it. If dataName0 and dataName2 are both "temp", slot 2 reports OID-1 as its
					// duplicate.
					if (strOptionName != null && strOptionName.length() != 0) {
						// 名称重複チェック
						String dupliOptNo = optionNameMap.get(strOptionName);
						if (dupliOptNo != null) {
							outBean.setErrorMsg("dataName" + i, ("OID-" + dupliOptNo + "と名称が重複しています。"));
						}
					}
					
					if (strOIdUCd != null && strOIdUCd.length() != 0) {
						// OID重複チェック
						String dupliOptNo = OIdMap.get(strOIdUCd);
						if (dupliOptNo != null) {
							outBean.setErrorMsg("dataName" + i, ("OID-" + dupliOptNo + "とOIDが重複しています。"));
						}
					}
        		}
        		
        		// Rejects names holding any ASCII punctuation character from the listed set; the
        		// message shows the name and the whole set.
        		if (strOptionName.contains("!")
                		|| strOptionName.contains("\\")
                		|| strOptionName.contains("\"")
                		|| strOptionName.contains("#")
                		|| strOptionName.contains("$")
                		|| strOptionName.contains("%")
                		|| strOptionName.contains("&")
                		|| strOptionName.contains("'")
                		|| strOptionName.contains("(")
                		|| strOptionName.contains(")")
                		|| strOptionName.contains("*")
                		|| strOptionName.contains("+")
                		|| strOptionName.contains(",")
                		|| strOptionName.contains("-")
                		|| strOptionName.contains(".")
                		|| strOptionName.contains("/")
                		|| strOptionName.contains(":")
                		|| strOptionName.contains(";")
                		|| strOptionName.contains("<")
                		|| strOptionName.contains("=")
                		|| strOptionName.contains(">")
                		|| strOptionName.contains("?")
                		|| strOptionName.contains("@")
                		|| strOptionName.contains("[")
                		|| strOptionName.contains("\\")
                		|| strOptionName.contains("]")
                		|| strOptionName.contains("^")
                		|| strOptionName.contains("`")
                		|| strOptionName.contains("{")
                		|| strOptionName.contains("|")
                		|| strOptionName.contains("}")
                		|| strOptionName.contains("~")
                		) {
        			// The message is set on formBean, which is the same object as outBean whenever
        			// the framework passed a bean.
        			formBean.setErrorMsg("dataName" + i, "項目名[" + strOptionName + "]に記号は使えません。例：!\"#$%&'()*+,-./:;<=>?@[\\]^`{|}~");
				}

				// Entries are added after the checks, so a slot is never compared with itself; a
				// later slot with the same name replaces the number, so with "temp" in slots 0, 1
				// and 2, slot 2 reports OID-2.
				optionNameMap.put(strOptionName, "" + (i + 1));
				OIdMap.put(strOIdUCd, "" + (i + 1));

			}
    		

			// A single error anywhere clears the command action, so none of save, test or
			// columnEdit1 goes ahead.
			if (outBean.hasErrorMsg()) {
    			outBean.clearCommandAction();
    		}
		}

		XCWebLog.info("END");

		/*******************************
		 * ページを返却
		 *******************************/
		return forward;
	}

	/**
	 * Widens an Integer or Long to Long; any other type, and null, gives null.
	 */
	private static Long toLong(Object obj) {
		if (obj instanceof Integer) {
			Integer iObj = (Integer) obj;
			return iObj.longValue();
		} else if (obj instanceof Long) {
			Long iObj = (Long) obj;
			return iObj.longValue();
		}
		return null;
	}

}
