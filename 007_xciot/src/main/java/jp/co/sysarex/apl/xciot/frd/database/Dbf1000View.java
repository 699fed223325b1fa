/*
 * Handles the database forward connection screen. Validation checks the submitted connection JSON;
 * execution dispatches the requested action and otherwise redraws the form with the installed JDBC
 * drivers. When doValidate records any error it clears the command action, so a later doExecute on
 * the same bean takes neither the back nor the save branch. Both methods use the passed bean for
 * input and output, so messages set during validation stay on the bean that the page is drawn
 * from.
 */
package jp.co.sysarex.apl.xciot.frd.database;

import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.sysarex.apl.common.cmd.ForwardConfigView;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.CommandExecuteException;
import jp.co.sysarex.xc.webfw.exception.ValidateException;

/**
 * DataBase Forward接続情報ビュー.
 */
public class Dbf1000View extends ForwardConfigView
{
	/** クラス名. */
	private static String CLASSNAME = Dbf1000View.class.getName();

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public ForwardMessage doExecute(RequestContext requestContext, ResponseContext responseContext, FormBean formBean, ForwardMessageManager forwardManager) throws CommandExecuteException
	{
		final String METHODNAME = "doExecute";
		XCWebLog.info("START");

		Dbf1000Bean inBean = (Dbf1000Bean)formBean;
		Dbf1000Bean outBean = inBean;
		if (outBean == null) {
			outBean = new Dbf1000Bean();
		}

		// 初期処理
		try {
			// processInit may return a forward that ends the request. An exception from it is only
			// printed, and the method goes on to the action checks.
			ForwardMessage forward = this.processInit(requestContext, responseContext, inBean, forwardManager);
			if (forward != null) {
				return forward;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 戻る
		if (inBean.isCommandAction("back")) {
			return this.processBack(requestContext, responseContext, inBean, forwardManager);
		}
		// 保存
		if (inBean.isCommandAction("save")) {
			try {
				// A failed save is printed and reported under the "save" key, and the form is then
				// redrawn instead of returning.
				return this.processSave(requestContext, responseContext, inBean, forwardManager);
			} catch (Exception e) {
				e.printStackTrace();
				outBean.setErrorMsg("save", "保存に失敗しました。");
			}
		}

		// Lists the drivers DriverManager exposes to this code. Each is keyed by its class name,
		// with a label made of the class name and major version, so a version 4 driver reads
		// "<class name> (ver:4)". An empty list adds a message telling the user to register a
		// driver in the system settings.
		Enumeration<Driver> drivers = DriverManager.getDrivers();
		LinkedHashMap<String, String> jdbcMap = new LinkedHashMap<String, String>();
		while (drivers.hasMoreElements()) {
			Driver d = drivers.nextElement();
			String value = d.getClass().getName() + " (ver:" + d.getMajorVersion() + ")";
			jdbcMap.put(d.getClass().getName(), value);
		}
		if (jdbcMap.isEmpty()) {
			outBean.setErrorMsg("jdbcNotFound", "JDBCドライバーが見つかりません。<br>システム設定からJDBCドライバーを登録してください。");
		}
		outBean.jdbcMap = jdbcMap;

		// The same bean goes to the dbf1000 JSP, carrying the driver map and any messages.
		ForwardMessage forward = forwardManager.getJspForwardMessage("dbf1000", outBean);
		XCWebLog.info("END");
		return forward;
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@SuppressWarnings("unchecked")
	@Override
	public ForwardMessage doValidate(RequestContext requestContext, ResponseContext responseContext, FormBean formBean, ErrorMap errorMap, ForwardMessageManager forwardManager) throws ValidateException
	{
		final String METHODNAME = "doValidate";
		XCWebLog.info("START");

		ForwardMessage forward = null;

		Dbf1000Bean inBean = (Dbf1000Bean)formBean;
		Dbf1000Bean outBean = inBean;
		if (outBean == null) {
			outBean = new Dbf1000Bean();
		}

		// 保存、テスト
		if (inBean.isCommandAction("save")||
				inBean.isCommandAction("test")	) {

			// The form posts its settings as one JSON string, so each field is read from the
			// parsed map. Device selection is required only for save, while the four JDBC fields
			// are required for both save and test.
			Map<String, Object> valueJsonMap = JsonUtils.toMap(inBean.getValueJson());
			if (inBean.isCommandAction("save")) {
				String deviceConfigUCd = (String)valueJsonMap.get("deviceConfigUCd");
				String deviceValueUCd = (String)valueJsonMap.get("deviceValueUCd");
				if ((deviceConfigUCd == null) || (deviceConfigUCd.length() == 0)) {
					outBean.setErrorMsg("deviceConfigUCd", "機器データの選択は必須です。");
				}
				if ((deviceValueUCd == null) || (deviceValueUCd.length() == 0)) {
					outBean.setErrorMsg("deviceConfigUCd", "機器データの選択は必須です。");
				}
			}

			// The shared validation's forward is what this method returns. The JDBC checks that
			// follow only add messages.
			forward = this.validate(requestContext, responseContext, formBean, errorMap, forwardManager);

			String jdbcDriver = (String)valueJsonMap.get("jdbcDriver");
			String jdbcConnectUrl = (String)valueJsonMap.get("jdbcConnectUrl");
			String jdbcUserCd = (String)valueJsonMap.get("jdbcUserCd");
			String jdbcPssword = (String)valueJsonMap.get("jdbcPssword");
			if ((jdbcDriver == null) || (jdbcDriver.length()==0)) {
				outBean.setErrorMsg("jdbcDriver", "機器データの選択は必須です。");
			}
			if ((jdbcConnectUrl == null) || (jdbcConnectUrl.length()==0)) {
				outBean.setErrorMsg("jdbcConnectUrl", "接続URLは必須です。");
			}
			if ((jdbcUserCd == null) || (jdbcUserCd.length()==0)) {
				outBean.setErrorMsg("jdbcUserCd", "ユーザー名は必須です。");
			}
			if ((jdbcPssword == null) || (jdbcPssword.length()==0)) {
				outBean.setErrorMsg("jdbcPssword", "パスワードは必須です。");
			}

			// エラーの場合はアクションはクリア
			if (outBean.hasErrorMsg()) {
				formBean.clearCommandAction();
			}
		}

		XCWebLog.info("END");
		return forward;
	}
}
