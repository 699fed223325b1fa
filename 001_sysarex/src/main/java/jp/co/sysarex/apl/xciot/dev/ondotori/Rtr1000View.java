/*
 * Accepts HTTP pushes from a base unit and answers each one with an empty JSON reply and status
 * 200. doExecute reads every request header and drains the body without keeping any of it. It then
 * wraps zero bytes in a BinaryDataFormBean for the framework's binary forward. doValidate performs
 * no checks and returns null.
 */
package jp.co.sysarex.apl.xciot.dev.ondotori;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.xc.webfw.ctrl.BinaryDataFormBean;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.command.ActionCommand;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.CommandExecuteException;
import jp.co.sysarex.xc.webfw.exception.ValidateException;

/**
 * RTR1000のデータ受取。
 *
 */
public class Rtr1000View extends ActionCommand {

	/** クラス名 */
	private static String CLASSNAME = Rtr1000View.class.getName();

	/**
	 * コンストラクタ。
	 */
	public Rtr1000View() {
		super();
	}

	/**
	 * {@inheritDoc}
	 * リクエストのヘッダとBodyを読み込み、Content-Typeを「application/json」とした空のデータを返却する。
	 */
	@Override
	public ForwardMessage doExecute(RequestContext requestContext, ResponseContext responseContext, FormBean formBean, ForwardMessageManager forwardManager) throws CommandExecuteException {

		/** メソッド名 */
		final String METHODNAME = "doExecute";

		XCWebLog.info( "START");

		// ---------------------------------------
		// OUT側準備する
		// ---------------------------------------
		/** 内部用：入力FormBean */
		Rtr1000Bean inBean = (Rtr1000Bean) formBean;
		/** 内部用：出力FormBean */
		Rtr1000Bean outBean = inBean;

		// The cast gives null when no form bean was bound, in which case a new empty bean is
		// created instead.
		if (outBean == null) {
			outBean = new Rtr1000Bean();
		}

		// ---------------------------------------
		// 要求メッセージの取得
		// ---------------------------------------
		// API Version	X-Tandd-API-Version
		// Base Unit Serial Number	X-Tandd-BaseUnit-Serial
		// Request Type	X-Tandd-Request-Type
		/** リクエスト */
		HttpServletRequest request = requestContext.getRequest();

		/** ヘッダ名列挙 */
		Enumeration<String> headerNames = request.getHeaderNames();
		// All headers are fetched one by one and their values discarded; the API version, base
		// serial and request type headers below are read the same way and not kept.
		while (headerNames.hasMoreElements()) {
			/** ヘッダ名 */
			String name = headerNames.nextElement();

			/** ヘッダ値 */
			request.getHeader(name);
		}


		/** APIバージョン */
		request.getHeader("X-Tandd-API-Version");

		/** ベースシリアル */
		request.getHeader("X-Tandd-BaseUnit-Serial");

		/** リクエストタイプ */
		request.getHeader("X-Tandd-Request-Type");

		// Body部分取り出し
		try {
			/** BodyのJSON */
			BufferedReader reader = request.getReader();
			/** データ */
			String data = null;
			// The body is read to the end and thrown away. An IOException is only printed, so the
			// sender still receives the empty reply.
			while ((data = reader.readLine()) != null) {
				// 読み捨てる
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		/** 返却データ */
		byte[] bytes = new byte[0];


		// ---------------------------------------
		// HTTP返却 設定を行う
		// ---------------------------------------
		// Content-Typeは「application/json」
		/** フォワードメッセージBean */
		BinaryDataFormBean binaryBean = new BinaryDataFormBean();
		binaryBean.setContentType("application/json");
		binaryBean.setBinaryData(bytes);
		// Status 200 with an empty application/json body acknowledges every request, whatever it
		// contained.
		binaryBean.setResponseCode(HttpServletResponse.SC_OK);

		/** 関連付け＆実行結果 */
		ForwardMessage forward = forwardManager.getBinaryDataForwardMessage(binaryBean);

		XCWebLog.info( "END");

		return forward;
	}

	@Override
	public ForwardMessage doValidate(RequestContext requestContext, ResponseContext responseContext, FormBean formBean, ErrorMap errorMap,
			ForwardMessageManager forwardManager) throws ValidateException {

		/** メソッド名 */
		final String METHODNAME = "doValidate";

		XCWebLog.info( "START");


		// ---------------------------------------
		// 処理なし
		// ---------------------------------------

		XCWebLog.info( "END");

		return null;
	}
}
