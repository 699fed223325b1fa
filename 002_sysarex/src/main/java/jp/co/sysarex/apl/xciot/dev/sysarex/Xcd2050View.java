/*
 * Handles the Xcd2050 screen's requests. A back or select request sends the user to the calling
 * screen, found through the session key stored as the return key; select also copies the chosen
 * column and value-field details into that screen's bean. Any other request renders the xcd2050
 * JSP, with the bean's sample data turned into script-ready JSON. doValidate checks nothing.
 */
package jp.co.sysarex.apl.xciot.dev.sysarex;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.config.device.DeviceManager;
import jp.co.sysarex.config.device.ModelManager;
import jp.co.sysarex.process.device.DeviceProcessManager;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.SessionBean;
import jp.co.sysarex.xc.webfw.ctrl.command.ActionCommand;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.CommandExecuteException;
import jp.co.sysarex.xc.webfw.exception.ValidateException;
import jp.co.sysarex.xc.webfw.util.ObjectUtil;
import jp.co.sysarex.xc.webfw.util.StringUtil;

public class Xcd2050View extends ActionCommand {

	/**
	 * 本クラスのクラス名です。
	 */
	private static String CLASSNAME = Xcd2050View.class.getName();


	/**
	 * 画面表示アクションを実行します。
	 *
	 * @param reqContext　アクションフォームより入力された情報を保持するリクエストオブジェクトコンテキスト
	 *  出力データを保持する場合は、このオブジェクトに設定します。。
	 * @param resContext　フレームワークが作るHttpResponseに設定する内容を保持するレスポンスオブジェクトコンテキスト
	 * @param bean　フレームワークがリクエストをバインドする、Formクラス
	 * @param manager　フォワード先などを保持するForwardManager
	 * @return 次の画面へのフォワード指定を保持するFowardMessageオブジェクト
	 * @throws CommandExecuteException
	 */
	public ForwardMessage doExecute(RequestContext reqContext, ResponseContext resContext, FormBean bean, ForwardMessageManager manager) throws CommandExecuteException {

		// Each branch below returns early; when a back or select request finds no session for the
		// return key, control falls through and this screen is shown again.
		String METHODNAME = "doExecute";
		XCWebLog.info("START");

		// パラメータのチェック
		Xcd2050Bean inBean = (Xcd2050Bean) bean;
		Xcd2050Bean outBean = inBean;
		if( outBean == null ) outBean = new Xcd2050Bean();

		XCAppManager apl = XCAppManager.getInstance();

		// アプリケーション共通処理
		DeviceManager devmgr = DeviceManager.getInstance();
		DeviceProcessManager dps = DeviceProcessManager.getInstance();
		ModelManager mmgr = ModelManager.getInstance();

		// リターンキーをセット ＃必須項目
		if( outBean.getReturnKey() == null ) {
			// Set only while empty, so a key the bean already carries is never replaced by a later
			// request's previous-session key.
			outBean.setReturnKey(inBean.getPrevSessionKey());
		}

		/////////////////////////////////////////////////////////////////////////
		// 戻るボタンの処理 ＃必須項目
		/////////////////////////////////////////////////////////////////////////
		if( inBean.isCommandAction("back") ) {
			//　戻るボタンの処理
			SessionBean prevSession = this.getSessionBean(inBean.getReturnKey());
			if( prevSession != null ) {
				prevSession.inBean.clearCommandAction();
				// Back copies nothing into the caller; it only asks the caller to redraw with the
				// selectedColumn action, so the caller's earlier selection stays as it was.
				prevSession.inBean.setCommandAction("selectedColumn");
				ForwardMessage ret = manager.getRedirectForwardMessage(prevSession.action.path, prevSession.inBean);
				XCWebLog.info("END");
				return ret;
			}
		}

		/////////////////////////////////////////////////////////////////////////
		// 選択ボタンの処理
		/////////////////////////////////////////////////////////////////////////
		if( inBean.isCommandAction("select") ) {
			// Cleared first, so if no caller session is found the screen is redisplayed without
			// the select action still set.
			inBean.clearCommandAction();

			SessionBean prevSession = this.getSessionBean(inBean.getReturnKey());
			if( prevSession != null ) {
				prevSession.inBean.clearCommandAction();

				// The caller's bean must be an Xcd2030Bean, or this cast throws
				// ClassCastException; the values below are written into that session-held bean,
				// which the redirect then carries back.
				Xcd2030Bean newBean = (Xcd2030Bean) prevSession.inBean;

				// ユーザ選択フィールドの内容を出力
				newBean.setSelectColumnUCd(inBean.getColumnUCd());
				// ユーザ選択フィールドの内容を出力
				newBean.setSelectColumnName(inBean.getColumnName());

				// ユーザ設定カラム名
				newBean.setSelectColumnDispName(inBean.getSelectColumnDispName());
				// 選択フィールドの内容を出力
				newBean.setSelectValueFieldName(inBean.getValueFieldName());
				// 選択フィールドの項目タイプを出力
				newBean.setSelectValueFieldType(inBean.getValueFieldType());
				// 選択フィールドの値をJSON文字列にして出力
				newBean.setSelectValueFieldJson(inBean.getValueFieldJson());
				// 選択フィールドのカラムタイプを出力
				newBean.setSelectColumnType(inBean.getSelectColumnType());

				// The caller sees selectedColumn, not select, and the redirect goes to the path of
				// the action that created its session.
				newBean.setCommandAction("selectedColumn");
				ForwardMessage ret = manager.getRedirectForwardMessage(prevSession.action.path, prevSession.inBean);
				XCWebLog.info("END");
				return ret;
			}
		}


		// Any exception in this block leaves sampleDataJson at its prior value, and the screen is
		// still rendered.
		try {
			ObjectMapper mapper = new ObjectMapper();
			// The sample data is turned into an object and treated as a list of row maps. Jackson
			// serialises that list, and StringUtil.toScriptString prepares the text before it is
			// stored for the page.
			Object obj = ObjectUtil.toObject(inBean.getSampleData());
			ArrayList<LinkedHashMap<String,Object>> list = (ArrayList<LinkedHashMap<String, Object>>) obj;
			outBean.sampleDataJson = StringUtil.toScriptString(mapper.writeValueAsString(list));
		} catch (Exception  e1) {
		}


		/////////////////////////////////////////////////////////////////////////
		// 通常処理
		/////////////////////////////////////////////////////////////////////////

		ForwardMessage ret = manager.getJspForwardMessage("xcd2050",outBean);

		XCWebLog.info("END");
		return ret;
	}



	/**
	 * 入力チェックを実施します。
	 *
	 * @param reqContext　アクションフォームより入力された情報を保持するリクエストオブジェクトコンテキスト
	 * 出力データを保持する場合は、このオブジェクトに設定します。
	 * @param resContext　フレームワークが作るHttpResponseに設定する内容を保持するレスポンスオブジェクトコンテキスト
	 * @param bean　フレームワークがリクエストをバインドする、Formクラス
	 * @param errors　入力エラーなどを保持するErrorMap
	 * @param manager　フォワード先などを保持するForwardManager
	 * @return 次の画面へのフォワード指定を保持するFowardMessageオブジェクト
	 * @throws ValidateException
	 */
	public ForwardMessage doValidate(RequestContext reqContext, ResponseContext resContext, FormBean bean, ErrorMap errors, ForwardMessageManager manager) throws ValidateException {

		// 本メソッド名
		String METHODNAME = "doValidate";
		XCWebLog.info("START");

		// Always returns null and adds nothing to errors.
		ForwardMessage ret=null;

		XCWebLog.info("END");
		return ret;
	}
}
