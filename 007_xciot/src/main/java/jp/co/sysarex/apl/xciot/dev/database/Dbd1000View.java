/*
 * Drives the DB device configuration screen. doExecute lets the inherited processInit answer
 * first, then sends "back" and "save" commands to the inherited handlers. Otherwise it lists the
 * JDBC drivers registered with DriverManager into the bean's jdbcMap and forwards to the dbd1000
 * JSP. A failed save is printed and the same screen is shown with an error. doValidate hands off
 * to the inherited validate and returns its forward as is.
 */
package jp.co.sysarex.apl.xciot.dev.database;

import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Enumeration;
import java.util.LinkedHashMap;

import jp.co.sysarex.apl.common.cmd.DeviceConfigView;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.CommandExecuteException;
import jp.co.sysarex.xc.webfw.exception.ValidateException;

/**
 * DBデバイス設定モデル<br>
 * 
 * XCデバイス設定View<br>
 * 
 */
public class Dbd1000View extends DeviceConfigView {
	// コールクラス名
	private static String CLASSNAME = Dbd1000View.class.getName();

	// ■デスクトップ画面実行処理
	@Override
	public ForwardMessage doExecute(RequestContext _request, ResponseContext _response, FormBean _inBean, ForwardMessageManager _forwardManager) throws CommandExecuteException {
		// メソッド名
		final String METHODNAME = "doExecute";
		XCWebLog.info("START");
		Dbd1000Bean inBean  = (Dbd1000Bean)_inBean;
		Dbd1000Bean outBean = inBean;
		if ( outBean == null ) {
			outBean = new Dbd1000Bean();
		}
		try {
			ForwardMessage fwdMsg = null;
			// processInit runs before any command is handled, and a non-null forward ends the
			// request there. An exception from it is only printed, so the back/save checks still
			// run.
			fwdMsg = this.processInit(_request, _response, inBean, _forwardManager);
			if ( fwdMsg != null ) {
				return fwdMsg;
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		if ( inBean.isCommandAction("back") ) {
			return processBack(_request, _response, inBean, _forwardManager);
		}else
		if ( inBean.isCommandAction("save") ) {
			try {
				return processSave(_request, _response, inBean, _forwardManager);
			}catch(Exception e) {
				e.printStackTrace();
				// After a failed save, control falls through to the driver listing so that the
				// dbd1000 screen is shown with the "save" error.
				outBean.setErrorMsg("save", "設定の保存に失敗しました。");
			}
		}
		// JDBCドライバーリスト
		Enumeration<Driver> drivers = DriverManager.getDrivers();
		// The LinkedHashMap keeps DriverManager's order, and its key is the driver class name, so
		// two drivers of one class leave a single entry, the later one winning. A driver class
		// x.y.Driver at major version 4 is shown as "x.y.Driver (ver:4)".
		LinkedHashMap<String, String> jdbcMap = new LinkedHashMap<String, String>();
		while(drivers.hasMoreElements()) {
			Driver d = drivers.nextElement();
			String value = d.getClass().getName() + " (ver:" + d.getMajorVersion() +")";
			jdbcMap.put(d.getClass().getName(), value);
		}
		if ( jdbcMap.isEmpty() ) {
			// With no drivers the screen is still shown, but with the jdbcNotFound message telling
			// the user to register a driver.
			outBean.setErrorMsg("jdbcNotFound", "JDBCドライバーが見つかりません。<br>システム設定からJDBCドライバーを登録してください。");
		}
		outBean.jdbcMap = jdbcMap;
		ForwardMessage forwardMessage = _forwardManager.getJspForwardMessage("dbd1000", outBean);
		XCWebLog.info("END");
		return forwardMessage;
	}
	// ■デスクトップ画面入力チェック処理
	@Override
	public ForwardMessage doValidate(RequestContext _request, ResponseContext _response, FormBean _inBean, ErrorMap _errorMap, ForwardMessageManager _forwardManager) throws ValidateException {
		// メソッド名
		final String METHODNAME = "doValidate";
		XCWebLog.info("START");
		ForwardMessage forwardMessage = null;
		forwardMessage =  validate(_request, _response, _inBean, _errorMap, _forwardManager);
		Dbd1000Bean inBean  = (Dbd1000Bean)_inBean;
		Dbd1000Bean outBean = inBean;
		if ( outBean == null ) {
			outBean = new Dbd1000Bean();
		}
		inBean.isCommandAction("save");
		XCWebLog.info("END");
		return forwardMessage;
	}

}
