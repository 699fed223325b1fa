/*
 * Takes a JSON request that names a device value and carries column, filter and split settings
 * plus optional carry-over data, runs the device store process through XccDataProtocol, and
 * returns the resulting records as a JSON binary response. The success body lists the union of
 * column names found across all records next to the records themselves. Any exception inside the
 * JSON handling, lookup or processing is turned into a JSON error body rather than propagated.
 * executeSql parses a SQL string with JSqlParser, turns it into an executable element through a
 * visitor, optionally binds a data store under a table name, and gathers the rows into a new data
 * store.
 */
package jp.co.sysarex.apl.xciot.dev.sysarex;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.sysarex.apl.common.dbm.sql.XCSqlDataRecord;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlDataStore;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlExecuteParams;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlStatementElement;
import jp.co.sysarex.apl.common.dbm.sql.visitor.XCSqlStatementVisitor;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.apl.expr.element.XCGFunctionCacheParam;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceManager;
import jp.co.sysarex.config.device.DeviceValueConfig;
import jp.co.sysarex.config.device.ModelManager;
import jp.co.sysarex.process.device.DeviceProcessManager;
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

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.parser.ParseException;
import net.sf.jsqlparser.parser.Token;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.StatementVisitor;

@SuppressWarnings("serial")
public class Xcd2031View extends ActionCommand {

	private static String CLASSNAME = Xcd2031View.class.getName();

	/**
	 * メインアクション
	 */
	public ForwardMessage doExecute(RequestContext requestContext, ResponseContext responseContext,
			FormBean formBean, ForwardMessageManager forwardManager) throws CommandExecuteException {
		final String METHODNAME = "doExecute";
		
		XCWebLog.info("START");

		// The cast sits outside the try block, so a form bean of any other type throws
		// ClassCastException from the command instead of producing a JSON error body.
		Xcd2030Bean inBean = (Xcd2030Bean) formBean;
		Xcd2030Bean outBean = inBean;

		//-----------------------------------------//
		// 変数の初期化
		//-----------------------------------------//
		if (outBean == null) {
			outBean = new Xcd2030Bean();
		}
		
		//-----------------------------------------//
		// 各種マネージャ取得
		//-----------------------------------------//
		XCAppManager appMng = XCAppManager.getInstance();
		DeviceManager devMng = DeviceManager.getInstance();
		DeviceProcessManager devPrcMng = DeviceProcessManager.getInstance();
		ModelManager modelMng = ModelManager.getInstance();

		ObjectMapper jsonMapper = new ObjectMapper();

		String json = inBean.getJsonString();
		
		byte[] bytes = null;
		try {
			// The request must be a JSON object; malformed JSON or an array throws here and ends
			// in the catch below. A field of the wrong JSON type, such as a number for configUCd,
			// makes its String cast throw ClassCastException, which is caught the same way.
			Map<String,Object> jsonMap = (Map<String,Object>) jsonMapper.readValue(json, Map.class);
			
			String configUCd = (String) jsonMap.get("configUCd");
			String valueUCd = (String) jsonMap.get("valueUCd");
			String dataLimitType = (String) jsonMap.get("dataLimitType");
			String sampleData = (String) jsonMap.get("sampleData");
			String useCarryOver = (String) jsonMap.get("useCarryOver");
			List<Object> columnConfig = (List<Object>) jsonMap.get("columnConfig"); 
			List<Object> whereConfig = (List<Object>) jsonMap.get("whereConfig"); 
			List<Object> splitConfig = (List<Object>) jsonMap.get("splitConfig");
			String rootColumnConfigJson = (String) jsonMap.get("rootColumnConfigJson");
			String prevResultJson = (String) jsonMap.get("prevResultJson"); 
			String dataConfigName = (String) jsonMap.get("dataConfigName");
			
			// Device and value names come from the stored configuration, so the request only needs
			// to carry the two UCd keys.
			DeviceConfig config = devMng.readDeviceConfig(configUCd);
			DeviceValueConfig vConfig = config.getDeviceValueConfig(valueUCd);
			
			String configName = config.getConfigName();
			String valueName = vConfig.getValueName();
			
			XccDataProtocol.TableInfo info = new XccDataProtocol.TableInfo();
			info.dataLimitType = dataLimitType;
			info.sampleData = sampleData;
			info.columnConfig = columnConfig;
			info.splitConfig = splitConfig;
			info.whereConfig = whereConfig;
			info.deviceName = configName;
			info.valueName = valueName;
			info.dataConfigName = dataConfigName;
			
			//----------------------------------------------//
			// 繰り越し引数の定義
			//----------------------------------------------//
			XccDataProtocol.CarryOverArguments coargs = null;
			// Carry-over is enabled only when useCarryOver is exactly "1"; null, "0" or any other
			// text leaves coargs null, and null is what the store process receives.
			boolean isUseCarryOver = "1".equals(useCarryOver);
			if(isUseCarryOver) {
				// Inside this branch isUseCarryOver is always true.
				coargs = XccDataProtocol.createCarryOverArguments(rootColumnConfigJson, prevResultJson, isUseCarryOver);
			}
			
			List<? extends Map<String, Object>> recArray = XccDataProtocol.executeXCCDeviceStoreProcess(info, coargs, new XCGFunctionCacheParam(), false, true, false);
			
			//-------------------------------------------------//
			// レコードリストからカラムリストの生成
			//-------------------------------------------------//
			LinkedHashMap<String, Object> columnMap = new LinkedHashMap<String, Object>();
			// Builds the column list as a union over all records: the LinkedHashMap keeps names in
			// the order they are first met and collapses duplicates, so records with keys {a,b}
			// and {b,c} give columns [a,b,c]. An empty result gives an empty column list.
			for(Map<String,Object> map : recArray) {
				for(String cn : map.keySet()) {
					columnMap.put(cn, cn);
				}
			}
			
			Map<String, Object> resultMap = new HashMap<String, Object>();
			resultMap.put("success", "1");
			// values() is the map's value collection, which Jackson writes as a JSON array of the
			// column names.
			resultMap.put("columns", columnMap.values());
			resultMap.put("result", recArray);
			bytes = jsonMapper.writeValueAsBytes(resultMap);
		}
		catch(Exception ex) {
			// The error body carries "error":"1" and the exception message; an exception without a
			// message is written as a JSON null.
			Map<String,String> errorMap = new HashMap<String,String>();
			errorMap.put("error", "1");
			errorMap.put("message", ex.getMessage());
			try {
				// If writing the error body also fails, bytes stays null and that null is what
				// goes into the binary bean below.
				bytes = jsonMapper.writeValueAsBytes(errorMap);
			}
			catch(Exception ex2) {
			}
			ex.printStackTrace();
		}

		// Success and error bodies both go out as application/json through the binary-data
		// forward.
		BinaryDataFormBean binaryBean = new BinaryDataFormBean();
		binaryBean.setContentType("application/json");
		binaryBean.setBinaryData(bytes);
		ForwardMessage forward = forwardManager.getBinaryDataForwardMessage(binaryBean);

		XCWebLog.info("END");

		return forward;
	}

	/**
	 * バリデーションアクション
	 */
	public ForwardMessage doValidate(RequestContext requestContext, ResponseContext responseContext,
			FormBean formBean, ErrorMap errorMap, ForwardMessageManager forwardManager) throws ValidateException {
		final String METHODNAME = "doValidate";

		// No checks are made; errorMap is left untouched and a null forward is returned.
		XCWebLog.info("START");

		// フォワード情報
		ForwardMessage forward = null;

		XCWebLog.info("END");

		return forward;
	}

	
	/**
	 * SQLを解析して実行し、結果レコードをデータストアで返す
	 */
	private XCSqlDataStore executeSql(String sql, XCSqlDataStore overwriteDataStore, String overwriteTableName) throws Exception {
		// Rows are gathered in this list and handed to a new XCSqlDataStore at the end, so a
		// statement that yields no data store returns an empty store rather than null.
		ArrayList<XCSqlDataRecord> resultArray = new ArrayList<XCSqlDataRecord>();
		{
			// try-with-resources closes the reader whether parsing succeeds or throws.
			try (StringReader reader = new StringReader(sql)) {
				
				CCJSqlParserManager parserManager = new CCJSqlParserManager();
				Statement statement;
				
				// check statement
				statement = parserManager.parse(reader);

				// The visitor fills stage from the parsed statement; it must run before
				// stage.execute, which works only on what the visitor built.
				XCSqlStatementElement stage = new XCSqlStatementElement();
				StatementVisitor visitor = new XCSqlStatementVisitor(stage);
			
				statement.accept(visitor);
				
				XCSqlExecuteParams params = new XCSqlExecuteParams();
				// When a store is given, it is bound in the execute parameters under
				// overwriteTableName, so the statement can read it as that table; with null
				// nothing is bound.
				if (overwriteDataStore != null) {
					params.put(overwriteTableName, overwriteDataStore);
				}
				Object ret = stage.execute(params);
				
				if (ret instanceof XCSqlDataStore) {

					XCSqlDataStore dstore = (XCSqlDataStore)ret;
					// Drains the returned store's iterator, so the store is used up once its rows
					// are copied into the list.
					while (dstore.hasNext()) {
						final LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
						final XCSqlDataRecord rec = dstore.next();
						resultArray.add(rec);
					}
					
				}
			}
			catch (JSQLParserException ex) {
				
				Throwable cause = ex.getCause();
				if(cause instanceof ParseException) {
					ParseException pex = (ParseException)cause;
					Token token = pex.currentToken;
					
					if(token != null) {
						String narrowText = "";
						int line = 0;
						int column = 0;
						
						if(token.next != null) {
							narrowText = token.next.image;
							line = token.next.beginLine;
							column = token.next.beginColumn;
						}
						throw new Exception("SQL[文字:\"" + narrowText + "\" 行:" + line + " 列:" + column + "]付近の解析でエラーが発生しました。");
					}
				}
				throw new Exception("SQLの解析でエラーが発生しました。");
			}
			catch (Exception ex) {
				// Any other exception, including one thrown by stage.execute, is rethrown
				// unchanged.
				throw ex;
			}
		}
		
		XCSqlDataStore dstore = new XCSqlDataStore();
		dstore.add(resultArray);

		return dstore;
	}

}
