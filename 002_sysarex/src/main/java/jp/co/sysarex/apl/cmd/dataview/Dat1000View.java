/*
 * Serves a data-view screen for one stored value of a device configuration. It resolves the config
 * and value names, opens that value's .dat JSON store, builds a select over xcc(...) with order
 * by, offset and limit taken from the bean's sort header and pager, parses it with JSqlParser and
 * runs it through XCSqlStatementVisitor. It then puts the records, the discovered columns and the
 * total count into the bean and forwards to the dat1000 JSP. A back command instead redirects to
 * the calling screen stored in the session, and doValidate does no checking.
 */
package jp.co.sysarex.apl.cmd.dataview;

import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import jp.co.sysarex.apl.cmd.XCDatabaseFileSystem;
import jp.co.sysarex.apl.common.dbm.XCDataJsonStore;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlDataRecord;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlDataStore;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlExecuteParams;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlStatementElement;
import jp.co.sysarex.apl.common.dbm.sql.visitor.XCSqlStatementVisitor;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceManager;
import jp.co.sysarex.config.device.DeviceValueConfig;
import jp.co.sysarex.config.device.ModelManager;
import jp.co.sysarex.process.device.DeviceProcessManager;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.SessionBean;
import jp.co.sysarex.xc.webfw.ctrl.SortHeader;
import jp.co.sysarex.xc.webfw.ctrl.command.ActionCommand;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.CommandExecuteException;
import jp.co.sysarex.xc.webfw.exception.ValidateException;

import lombok.SneakyThrows;
import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.StatementVisitor;

public class Dat1000View extends ActionCommand
{

	private static String CLASSNAME = Dat1000View.class.getName();

	/**
	 * <pre>
	 * 処理
	 * </pre>
	 */
	@Override
	@SneakyThrows
	public ForwardMessage doExecute(RequestContext request, ResponseContext response, FormBean formBean, ForwardMessageManager forwardManager) throws CommandExecuteException
	{
		String METHODNAME = "doExecute";
		ForwardMessage jspForward = null;
		XCWebLog.info("START");

		Dat1000Bean inBean = (Dat1000Bean) formBean;
		Dat1000Bean outBean = inBean;

		// ビーンが存在していれば何もしない
		if (outBean == null) {
			outBean = new Dat1000Bean();
		}
		XCAppManager.getInstance();
		DeviceManager devMng = DeviceManager.getInstance();
		DeviceProcessManager.getInstance();
		ModelManager.getInstance();

		// The previous session key is taken only when no return key is set yet, so an existing
		// return key is not overwritten.
		if (outBean.getReturnKey() == null) {
			outBean.setReturnKey(inBean.getPrevSessionKey());
		}

		// 戻る操作の時は呼び出し元の画面へリダイレクト
		if (inBean.isCommandAction("back")) {
			SessionBean sessionBean = getSessionBean(((Dat1000Bean) inBean).getReturnKey());
			if (sessionBean != null) {
				sessionBean.inBean.clearCommandAction();
				jspForward = forwardManager.getRedirectForwardMessage(sessionBean.action.path, sessionBean.inBean);
				XCWebLog.info("END");
				return jspForward;
			}
		}

		String configUCd = ((Dat1000Bean) inBean).getConfigUCd();
		String valueUCd = inBean.getValueUCd();

		String configName = null;
		String valueName = null;
		// Both names are needed to build the xcc(...) SQL; if the lookup fails, the stack trace is
		// printed and both names stay null.
		try {
			DeviceConfig config = devMng.readDeviceConfig(configUCd);
			DeviceValueConfig vConfig = config.getDeviceValueConfig(valueUCd);
			configName = config.getConfigName();
			valueName = vConfig.getValueName();

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (outBean.sort != null) {
			outBean.sort.setLimit(1);
		}

		// An empty string counts as no selection; when sort is null, a new single-column header is
		// made instead, without the column set.
		if (outBean.sortColumnName != null && ! "".equals(outBean.sortColumnName)) {
			// ソートのカラム名が指定された
			if (outBean.sort != null) {
				outBean.sort.setSortColumn(outBean.sortColumnName);
			}
			else {
				outBean.sort = new SortHeader(1);
			}
		}

		ArrayList<XCSqlDataRecord> recordArray = new ArrayList<XCSqlDataRecord>();
		LinkedHashMap<String, Dat1000Bean.Dat1000Column> columnMap = new LinkedHashMap<String, Dat1000Bean.Dat1000Column>();
		
		File dbmFile = null;
		// isSingleName keeps each code to one path element, so the file resolves as valueUCd +
		// ".dat" directly in the directory from getDBPath; if either check fails or the file is
		// missing, the bean gets empty lists.
		if (isSingleName(configUCd) && isSingleName(valueUCd)) {
			dbmFile = new File(XCDatabaseFileSystem.getDBPath(configUCd, valueUCd), valueUCd+".dat");
		}

		if (dbmFile != null && dbmFile.exists()) {
			XCDataJsonStore jsonStore = new XCDataJsonStore(dbmFile, true);
			try {
				jsonStore.open(null, 5000);

				// インデックスの先頭カラム名 → インデックス名
				String[] indexNames = jsonStore.getIndexNames();
				HashMap<String, String> indexColumnMap = new HashMap<>();
				
				// Only the first field of each index counts; an index on (temp, time) maps temp to
				// that index, while time is not treated as indexed.
				for (String indexName : indexNames) {
					String[] fieldNames = jsonStore.getIndexFieldName(indexName);
					if (fieldNames == null || fieldNames.length == 0) {
						continue;
					}
					String columnName = fieldNames[0];
					if (columnName == null) {
						continue;
					}
					indexColumnMap.put(columnName, indexName);
				}

				String sql = "select * from xcc('" + configName + "'" + ",'" + valueName + "') ";
				
				// ソート
				SortHeader.Sort[] sortList = outBean.sort.getColumnList();
				// A requested column is emitted only if it heads an index, joined by commas, with
				// desc when descending; sorts on name asc and val desc with only name indexed give
				// " order by name". If none qualify, the pending " order by " is completed with k,
				// the same as the no-sort default.
				if (sortList.length != 0) {
					sql += " order by ";
					int cnt = 0;
					for (int i = 0; i < sortList.length; i++) {
						SortHeader.Sort sort = sortList[i];
						boolean isAscSort = sort.isAscSort;
						if (indexColumnMap.get(sort.columnName) == null) {
							// インデックスがなければここではソート出来ない
							continue;
						}
						if (cnt != 0) {
							sql += ",";
						}
						sql += sort.columnName;
						if (! isAscSort) {
							sql += " desc";
						}
						
						cnt++;
					}
					if (cnt == 0) {
						sql += "k";
					}
				}
				else {
					sql += " order by k";
				}
				
				// オフセット
				if (outBean.pager.getOffset() != -1) {
					sql += " offset " + outBean.pager.getOffset();
				}
				// リミット
				if (outBean.pager.getLimit() != -1) {
					sql += " limit " + outBean.pager.getLimit();
				}

		        // JSqlParser turns the text into a Statement, the visitor fills element, and
		        // element then executes it; only an XCSqlDataStore result yields rows.
		        try (Reader reader = new StringReader(sql)) {
					CCJSqlParserManager parser = new CCJSqlParserManager();
					Statement statement = parser.parse(reader);
					XCSqlStatementElement element = new XCSqlStatementElement();
					StatementVisitor visitor = new XCSqlStatementVisitor(element);
					statement.accept(visitor);
					XCSqlExecuteParams params = new XCSqlExecuteParams();
					Object object = element.execute(params);
					
					if (object instanceof XCSqlDataStore) {
						XCSqlDataStore dataStore = (XCSqlDataStore) object;
						while (dataStore.hasNext()) {
							XCSqlDataRecord record = dataStore.next();
							recordArray.add(record);
							
							// カラム
							for (String columnName : record.keySet()) {
								Dat1000Bean.Dat1000Column c = columnMap.get(columnName);
								if (c == null) {
									c = new Dat1000Bean.Dat1000Column();
									c.columnName = columnName;
									columnMap.put(columnName, c);
								}
							}							
						}						
					}
				}
		        catch (Exception ex) {
		        	throw ex;
		        }
		        
				// Marks only columns that appear in the results and head an index; index columns
				// absent from the results get no entry.
				for (String indexName : indexNames) {
					String[] fieldNames = jsonStore.getIndexFieldName(indexName);
					if (fieldNames == null || fieldNames.length == 0) {
						continue;
					}
					String columnName = fieldNames[0];
					if (columnName == null) {
						continue;
					}
					Dat1000Bean.Dat1000Column c = columnMap.get(columnName);
					if (c != null) {
						c.isIndexColumn = true;
					}
				}
				// 件数は先頭インデックスのサイズ
				long recordCount = jsonStore.getSizeIndex(indexNames[0]);

				// The pager takes an int, so the long count is narrowed here, while recordCount
				// keeps the full value.
				outBean.pager.setRecordCount((int) recordCount);
				outBean.recordCount = recordCount;
			}
			catch (Exception ex) {
				outBean.setErrorMsg("execute", "データの抽出にエラーが発生しました。");
				ex.printStackTrace();
			}
			finally {
				// The store is closed whether or not the query succeeded.
				jsonStore.close();
			}
		}
		
		// Runs even when no file was read, giving empty arrays rather than null.
		outBean.recordList = (XCSqlDataRecord[]) recordArray.toArray(new XCSqlDataRecord[0]);
		outBean.columnList = (Dat1000Bean.Dat1000Column[]) columnMap.values().toArray(new Dat1000Bean.Dat1000Column[0]);

		// JSP画面へスキップ。
		jspForward = forwardManager.getJspForwardMessage("dat1000", outBean);
		XCWebLog.info("END");
		return jspForward;
	}


	/**
	 * <pre>
	 * バリデーションチェック処理
	 * </pre>
	 * 
	 * @throws ValidateException
	 */
	@Override
	public ForwardMessage doValidate(RequestContext request, ResponseContext response, FormBean formBean, ErrorMap errorMap, ForwardMessageManager forwardManager) throws ValidateException
	{
		// No checks are made; the method only logs and returns null.
		String METHODNAME = "doValidate";
		ForwardMessage jspForward = null;
		XCWebLog.info("START");

		XCWebLog.info("END");
		return jspForward;
	}

	/**
	 * Rejects null, empty, "." and ".."; otherwise the name must equal File's last path element,
	 * so "a/b" yields "b" and is rejected.
	 */
	private static boolean isSingleName(String name) {
		if (name == null || name.isEmpty() || ".".equals(name) || "..".equals(name)) {
			return false;
		}
		return name.equals(new File(name).getName());
	}


}
