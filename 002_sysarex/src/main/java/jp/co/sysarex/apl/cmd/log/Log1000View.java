/*
 * Builds the access-log page from AccessLogManager's in-memory log. doExecute takes the record
 * array, walks it from the last element to the first, and converts each record into a display row.
 * It then applies the result and event filters from Log1000Bean and stops once the row limit is
 * reached. The rows go back into the same bean, which is forwarded to the "log1000" JSP.
 * doValidate does no checks and returns null.
 */
package jp.co.sysarex.apl.cmd.log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.process.AccessLogManager;
import jp.co.sysarex.process.EnumLogEventType;
import jp.co.sysarex.process.EnumLogResultType;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.command.ActionCommand;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.CommandExecuteException;
import jp.co.sysarex.xc.webfw.exception.ValidateException;

public class Log1000View extends ActionCommand {

	/** ログ出力用クラス名 */
	private static String CLASSNAME = Log1000View.class.getName();

	/**
	 * @see jp.co.sysarex.xc.webfw.ctrl.command.ActionCommand#doExecute(jp.co.sysarex.xc.webfw.ctrl.context.RequestContext,
	 *      jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext,
	 *      jp.co.sysarex.xc.webfw.ctrl.FormBean,
	 *      jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager)
	 */
	@Override
	public ForwardMessage doExecute(RequestContext requestContext, ResponseContext responseContext,
			FormBean formBean, ForwardMessageManager forwardManager) throws CommandExecuteException {

		String METHODNAME = "doExecute";
		XCWebLog.info("START");

		// Input - Bean
		Log1000Bean inBean = (Log1000Bean) formBean;

		// Output - Bean
		Log1000Bean outBean = inBean;
		if(outBean == null) {
			outBean = new Log1000Bean();
		}

		// Application Manager
		XCAppManager.getInstance();
		// Log Manager
		AccessLogManager logMng = AccessLogManager.getInstance();

		// 表示件数
		int displayNum = inBean.getDisplayNum();
		// A value of 0 means the form sent no count, so the first view shows 50 rows. -1 is left
		// as is and later means no limit.
		if(displayNum == 0) {
			// 初期表示=50行
			displayNum = 50;
		}

		// 絞込結果
		String filterResult = inBean.getFilterResult();
		// 絞込種別
		String filterEvent = inBean.getFilterEvent();

		// Defaults are written both to the local copy used for filtering and to the bean, so the
		// page's selectors show the filter actually applied.
		if(filterResult == null) {
			filterResult = "";
			outBean.setFilterResult("");
		}

		// Defaulting to "0" means that on first display access events are hidden and all other
		// types are shown.
		if(filterEvent == null) {
			filterEvent = "0";
			outBean.setFilterEvent("0");
		}

		// Date Format
		SimpleDateFormat sdf1 = new SimpleDateFormat("MM/dd");
		// The two formats are applied to the same timestamp and joined with "<br>", so the page
		// shows month/day above hour:minute:second.
		SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss");
		// Log Record List - from Manager
		AccessLogManager.AccessLogRecord[] recordList = logMng.getLogList();
		// Log Record List - for JSP
		ArrayList<Log1000Bean.LogRecord> array = new ArrayList<Log1000Bean.LogRecord>();
		AccessLogManager.AccessLogRecord record;
		Log1000Bean.LogRecord logRecord;
		int recordCount = 0;
		// Index recordList.length - i - 1 reads the array backwards. With 5 records, i=0 reads
		// index 4 and i=4 reads index 0, so rows come out newest first if the manager appends in
		// time order.
		for(int i=0; i<recordList.length; i++) {

			// 新しい順に処理
			record = recordList[recordList.length - i - 1];
			logRecord = new Log1000Bean.LogRecord();

			// Access Data - Time
			logRecord.accessTime = sdf1.format(new Date(record.getAccessTime())) + "<br>" +
					               sdf2.format(new Date(record.getAccessTime()));
			// Event Type
			logRecord.eventType = record.getLogType();
			// 結果
			logRecord.resultType = record.getResultType();

			// ベンダ名
			logRecord.makerName = record.getMakerName() != null ? record.getMakerName() : "";
			// 機種名
			logRecord.modelName = record.getModelName() != null ? record.getModelName() : "";
			// 通信方式名
			logRecord.protocolName = record.getProtocolName();
			// 接続先名
			logRecord.configName = record.getConfigName();
			// 接続先URL
			logRecord.configUrl = record.getConfigUrl();
			// 値セット名
			logRecord.valueName = record.getValueName();
			// 装置名
			logRecord.deviceName = record.getDeviceName();
			// エラーメッセージ
			if(record.getException() != null) {
				// Only the exception message is kept, not its stack trace. Records with no
				// exception leave errorMessage null, except for the types handled below.
				logRecord.errorMessage = record.getException().getMessage();
			}
			// For these four event types the result value is appended after any exception message
			// with no separator. A null message is first set to "" so that string concatenation
			// does not produce the text "null".
			if( (record.getLogType() == EnumLogEventType.TYPE_DBM) ||
				(record.getLogType() == EnumLogEventType.TYPE_TASK) ||
				(record.getLogType() == EnumLogEventType.TYPE_XCWS) ||
				(record.getLogType() == EnumLogEventType.TYPE_FILETRANS) ) {
				// TYPE_DBM等に付加情報を設定
				if(logRecord.errorMessage == null) {
					logRecord.errorMessage = "";
				}
				String errorMessage = logRecord.errorMessage;
				logRecord.errorMessage = errorMessage + record.getResultValue();
			}

			// 絞込結果・種別から表示に含めるかを判断
			boolean isSkipRecord = false;

			// 絞込結果
			if("0".equals(filterResult)) {
				// SUCCESSのみ
				if(logRecord.resultType!= EnumLogResultType.SUCCESS) {
					isSkipRecord = true;
				}
			}
			if("1".equals(filterResult)) {
				// ERROR_WORNのみ
				if(logRecord.resultType!= EnumLogResultType.ERROR_WORN) {
					isSkipRecord = true;
				}
			}
			if("2".equals(filterResult)) {
				// ERROR_FATALのみ
				if(logRecord.resultType!= EnumLogResultType.ERROR_FATAL) {
					isSkipRecord = true;
				}
			}
			// 絞込種別
			if("0".equals(filterEvent)) {
				// アクセスは表示しない
				if(logRecord.eventType == EnumLogEventType.TYPE_ACCESS) {
					isSkipRecord = true;
				}
			}
			if("1".equals(filterEvent)) {
				// 起動処理のみ表示
				if(logRecord.eventType!= EnumLogEventType.TYPE_INIT) {
					isSkipRecord = true;
				}
			}
			if("2".equals(filterEvent)) {
				// 周期実行のみ表示
				if(logRecord.eventType!= EnumLogEventType.TYPE_START) {
					isSkipRecord = true;
				}
			}
			if("3".equals(filterEvent)) {
				// アクセスのみ表示
				if(logRecord.eventType!= EnumLogEventType.TYPE_ACCESS) {
					isSkipRecord = true;
				}
			}
			if("4".equals(filterEvent)) {
				// 接続処理のみ表示
				if(logRecord.eventType!= EnumLogEventType.TYPE_CONNECT) {
					isSkipRecord = true;
				}
			}
			if("5".equals(filterEvent)) {
				// 通信のみ表示
				if(logRecord.eventType!= EnumLogEventType.TYPE_COMMAND) {
					isSkipRecord = true;
				}
			}
			if("6".equals(filterEvent)) {
				// 切断処理のみ表示
				if(logRecord.eventType!= EnumLogEventType.TYPE_CLOSE) {
					isSkipRecord = true;
				}
			}
			if("7".equals(filterEvent)) {
				// 終了処理のみ表示
				if(logRecord.eventType!= EnumLogEventType.TYPE_SHUTDOWN) {
					isSkipRecord = true;
				}
			}
			if("8".equals(filterEvent)) {
				// DB管理のみ表示
				if(logRecord.eventType!= EnumLogEventType.TYPE_DBM) {
					isSkipRecord = true;
				}
			}
			if("9".equals(filterEvent)) {
				// 任意タイミング処理のみ表示
				if(logRecord.eventType!= EnumLogEventType.TYPE_TASK) {
					isSkipRecord = true;
				}
			}
			if("10".equals(filterEvent)) {
				// Web接続処理のみ表示
				if(logRecord.eventType!= EnumLogEventType.TYPE_XCWS) {
					isSkipRecord = true;
				}
			}
			if("11".equals(filterEvent)) {
				// ファイル転送処理のみ表示
				if(logRecord.eventType!= EnumLogEventType.TYPE_FILETRANS) {
					isSkipRecord = true;
				}
			}
			// Only rows that pass the filters count toward the limit. With displayNum 50, the loop
			// breaks once the 50th matching row is added, so older records are never formatted.
			if(isSkipRecord == false) {
				// 表示に含める内容のみをリストに登録
				array.add(logRecord);
				recordCount++;
				// 登録件数で表示件数を制御 (-1は全件)
				if(displayNum != -1) {
					if(recordCount >= displayNum) {
						break;
					}
				}
			}
		}

		// ログHTML出力用
		outBean.recordList = array.toArray(new Log1000Bean.LogRecord[0]);

		// JSP
		ForwardMessage forward = forwardManager.getJspForwardMessage("log1000", outBean);

		// The forward carries outBean under the JSP name "log1000". recordList is set just before
		// this and is an empty array when nothing matched.
		XCWebLog.info("END");
		return forward;
	}

	/**
	 * @see jp.co.sysarex.xc.webfw.ctrl.command.ActionCommand#doValidate(jp.co.sysarex.xc.webfw.ctrl.context.RequestContext,
	 *      jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext,
	 *      jp.co.sysarex.xc.webfw.ctrl.FormBean, jp.co.sysarex.xc.webfw.ctrl.ErrorMap,
	 *      jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager)
	 */
	@Override
	public ForwardMessage doValidate(RequestContext requestContext, ResponseContext responseContext,
			FormBean formBean, ErrorMap errorMap, ForwardMessageManager forwardManager)
			throws ValidateException {

		String METHODNAME = "doValidate";
		XCWebLog.info("START");

		// Returning null here means this command runs no input validation.
		ForwardMessage forward = null;

		XCWebLog.info("END");
		return forward;
	}
}
