/*
 * Serves the tag settings screen. doExecute reads the command action on the submitted Tag2000Bean
 * and does one of two things: it redirects (back, to the data source or column pickers, or after a
 * save), or it fills the bean and forwards to the tag2000 JSP. Saving turns the form fields into a
 * JSON document, encodes it with the config code and writes it under a file lock. The file is
 * named by that code and sits in the configured tag directory. Sample rows for the chosen device
 * value come from a SQL query run through getSampleDataArray and executeSql, and reach the page as
 * a script string.
 */
package jp.co.sysarex.apl.cmd.tag;

import com.carrotsearch.sizeof.RamUsageEstimator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import jp.co.sysarex.apl.common.dbm.sql.XCSqlDataRecord;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlDataStore;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlExecuteParams;
import jp.co.sysarex.apl.common.dbm.sql.element.XCSqlStatementElement;
import jp.co.sysarex.apl.common.dbm.sql.visitor.XCSqlStatementVisitor;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.apl.common.utils.CryptoUtils;
import jp.co.sysarex.apl.common.utils.XCFileLockManager;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceManager;
import jp.co.sysarex.config.device.DeviceValueConfig;
import jp.co.sysarex.config.device.ModelManager;
import jp.co.sysarex.config.forward.ForwardConfig;
import jp.co.sysarex.config.forward.ForwardManager;
import jp.co.sysarex.config.tag.TagConfig;
import jp.co.sysarex.config.tag.TagManager;
import jp.co.sysarex.database.XCDBLog;
import jp.co.sysarex.process.device.DeviceProcessManager;
import jp.co.sysarex.process.device.EnumDataType;
import jp.co.sysarex.process.device.protocol.AbstractProtocol;
import jp.co.sysarex.process.device.protocol.ProtocolReadParams;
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

import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.StatementVisitor;

import org.apache.commons.io.FileUtils;

/**
 * タグ設定　表示
 */
public class Tag2000View extends ActionCommand {

    private static String CLASSNAME = Tag2000View.class.getName();

    /**
     * Runs the action branches in a fixed order. A branch that returns ends the request. The
     * others only set fields and fall through to the shared steps below: device lookup, default
     * name, messaging URL and the JSP forward. outBean is the same object as inBean whenever a
     * bean was passed in, so changes made to inBean before the forward also appear in the page
     * data.
     */
    @Override
    public ForwardMessage doExecute(final RequestContext requestContext,
                                    final ResponseContext responseContext,
                                    final FormBean formBean,
                                    final ForwardMessageManager forwardManager)
            throws CommandExecuteException {
        final String METHODNAME = "doExecute";
        XCWebLog.info("START");

        Tag2000Bean inBean = (Tag2000Bean) formBean;
        Tag2000Bean outBean = inBean;
        if (outBean == null) {
            outBean = new Tag2000Bean();
        }

        XCAppManager appMng = XCAppManager.getInstance();
        DeviceManager devMng = DeviceManager.getInstance();
        TagManager tagMng = TagManager.getInstance();
        DeviceProcessManager devProcMng = DeviceProcessManager.getInstance();
        ModelManager modelMng = ModelManager.getInstance();

        // The return key is copied from the previous session key only while it is still null.
        // Later requests keep the stored key, so back and save still find the screen that opened
        // this one.
        if (outBean.getReturnKey() == null) {
            outBean.setReturnKey(inBean.getPrevSessionKey());
        }

        // Back redirects to the page saved under the return key, with that page's command cleared
        // so its last action is not repeated. When no such session exists, the request carries on
        // as a plain display.
        if (inBean.isCommandAction("back")) {
            SessionBean sessionBean = this.getSessionBean(inBean.getReturnKey());
            if (sessionBean != null) {
                sessionBean.inBean.clearCommandAction();
                final ForwardMessage forward = forwardManager.getRedirectForwardMessage(sessionBean.action.path, sessionBean.inBean);
                XCWebLog.info("END");
                return forward;
            }
        }

        // temp_save differs from save only in where it goes after a successful write: it reloads
        // this screen in read mode instead of returning to the caller.
        if (inBean.isCommandAction("save")
                || inBean.isCommandAction("temp_save")) {

            boolean isContinue = false;
            if (inBean.isCommandAction("temp_save")) {
                isContinue = true;
            }

            String columnConfigJson = inBean.getColumnConfigJson();
            String whereConfigJson = inBean.getWhereConfigJson();
            String splitConfigJson = inBean.getSplitConfigJson();
            String editJson = inBean.getEditJson();
            String sampleData = inBean.getSampleData();
            String selectDeviceUCd = inBean.getSelectConfigUCd();
            String selectValueUCd = inBean.getSelectValueUCd();
            String selectDataLimitType = inBean.getSelectDataLimitType();
            String limitSampleData = inBean.getLimitSampleData();

            boolean isEditMode = false;

            String tagConfigName = inBean.getTagConfigName();
            // checkConfigName records any name problem on outBean. The write below runs only when
            // outBean holds no error message.
            tagMng.checkConfigName(inBean.getTagConfigUCd(), tagConfigName, outBean);

            // editJson is a JSON object from the page. Only an isEditMode value equal to the
            // string "1" turns edit mode on; a missing key or any other value leaves it false.
            if (editJson != null && !(editJson.length() == 0)) {
                Map<String, Object> map = jp.co.sysarex.common.util.JsonUtils.toMap(editJson);

                String strIsEditMode = (String) map.get("isEditMode");
                String strIsSelectedColumn = (String) map.get("isSelectedColumn");
                if ("1".equals(strIsEditMode)) {
                    isEditMode = true;
                }
            }

            if (!outBean.hasErrorMsg()) {
                String configUCd = inBean.getTagConfigUCd();
                // A new configuration has no code yet, so a random UUID becomes both its identity
                // and its file name.
                if (configUCd == null || configUCd.length() == 0) {
                    configUCd = UUID.randomUUID().toString();
                }
                // A LinkedHashMap keeps insertion order, so the written JSON lists its keys in the
                // order they are put here.
                LinkedHashMap<String, Object> jsonMap = new LinkedHashMap<String, Object>();
                jsonMap.put("v", 1);
                jsonMap.put("configUCd", configUCd);
                jsonMap.put("configName", tagConfigName);
                jsonMap.put("columnConfigJson", columnConfigJson);
                jsonMap.put("whereConfigJson", whereConfigJson);
                jsonMap.put("splitConfigJson", splitConfigJson);
                jsonMap.put("editJson", editJson);
                jsonMap.put("sampleData", sampleData);
                jsonMap.put("limitSampleData", limitSampleData);
                jsonMap.put("selectDeviceUCd", selectDeviceUCd);
                jsonMap.put("selectValueUCd", selectValueUCd);
                jsonMap.put("selectDataLimitType", selectDataLimitType);
                jsonMap.put("isEditMode", isEditMode);

                String tagPath = appMng.getAppConfig("xciot.path.tag");
                File tagFilePath = new File(tagPath);
                File configFile = new File(tagFilePath, configUCd);

                XCFileLockManager lockMng = XCFileLockManager.getInstance();
                try {
                    // The code becomes a file name inside the tag directory, so a value that could
                    // name another path is rejected before anything is written. The exception
                    // lands in the catch below and shows as a save error.
                    if (!isPlainFileName(configUCd)) {
                        throw new IllegalArgumentException("invalid configUCd: " + configUCd);
                    }
                    if (tagFilePath.exists()) {
                        FileUtils.forceMkdir(tagFilePath);
                    }
                    ObjectMapper mapper = new ObjectMapper();
                    String json = mapper.writeValueAsString(jsonMap);

                    // The JSON is passed to CryptoUtils.encode2 together with the config code, and
                    // only the encoded text is written to disk as UTF-8 bytes.
                    String encJson = CryptoUtils.encode2(configUCd, json);
                    // The write happens inside the exclusive lock callback, which is keyed by the
                    // config file's absolute path plus .lock. The callback returns null because it
                    // has no result to hand back.
                    lockMng.exclusiveLock(configFile.getAbsolutePath() + ".lock", true, 0, () -> {
                        FileUtils.writeByteArrayToFile(configFile, encJson.getBytes("UTF-8"));
                        return null;
                    });

                    outBean.setSuccessSave(true);

                    // After a temporary save the bean gets the saved name, the code (new or
                    // existing) and the read command, then redirects to ./ so this screen shows
                    // the stored configuration.
                    if (isContinue) {
                        outBean.clearCommandAction();
                        outBean.setSaveConfigName(inBean.getTagConfigName());
                        outBean.setTagConfigUCd(configUCd);
                        outBean.setCommandAction("read");
                        final ForwardMessage forward = forwardManager.getRedirectForwardMessage("./", outBean);
                        XCWebLog.info("END");
                        return forward;
                    }

                    // A normal save returns to the calling page when its session is still
                    // available. Otherwise execution continues and the screen is redisplayed with
                    // the success flag set.
                    SessionBean sessionBean = this.getSessionBean(inBean.getReturnKey());
                    if (sessionBean != null) {
                        sessionBean.inBean.clearCommandAction();
                        final ForwardMessage forward = forwardManager.getRedirectForwardMessage(sessionBean.action.path, sessionBean.inBean);
                        XCWebLog.info("END");
                        return forward;
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Every failure in this block, whether a rejected code, a JSON or encoding
                    // error or a write error, becomes the same single save error message.
                    outBean.setErrorMsg("save", "設定の保存に失敗しました。");
                }
            }
            // Reaching here means no redirect happened (a name error, a failed write, or no return
            // session), so the read branch below redisplays the submitted sample data.
            outBean.setCommandAction("read");
        }

        // The data source picker receives this screen's session key as its previous key, giving it
        // a key that points back here.
        if (inBean.isCommandAction("selectDataSource")) {
            inBean.clearCommandAction();

            Tag2010Bean tag2010Bean = new Tag2010Bean();
            tag2010Bean.setPrevSessionKey(inBean.getSessionKey());

            return forwardManager.getRedirectForwardMessage("../select_datasource/", tag2010Bean);
        }

        // All three column pickers share one screen. selectColumnType "1" marks a where column and
        // "2" a split column, while a plain column pick leaves it unset. Limit type "0" means a
        // single latest sample row, and asks the picker for array selection.
        if (inBean.isCommandAction("selectColumn")
                || inBean.isCommandAction("selectWhereColumn")
                || inBean.isCommandAction("selectSplitColumn")) {

            final String selectDataLimitType = inBean.getSelectDataLimitType();

            Tag2020Bean tag2020Bean = new Tag2020Bean();
            tag2020Bean.setPrevSessionKey(inBean.getSessionKey());
            tag2020Bean.setSampleData(inBean.getSampleData());
            if ("0".equals(selectDataLimitType)) {
                tag2020Bean.setSelectType("array");
            }
            if (inBean.isCommandAction("selectWhereColumn")) {
                tag2020Bean.setSelectColumnType("1");
            }
            if (inBean.isCommandAction("selectSplitColumn")) {
                tag2020Bean.setSelectColumnType("2");
            }

            // The command is cleared only after the checks above, because they read it.
            inBean.clearCommandAction();
            return forwardManager.getRedirectForwardMessage("../select_column/", tag2020Bean);
        }

        final String configUCd = inBean.getSelectConfigUCd();
        final String valueUCd = inBean.getSelectValueUCd();
        try {
            // Runs on every request that gets this far, whenever both a device config code and a
            // value code are non-empty. This refreshes the names and limit type that the sample
            // queries below read from outBean.
            if (configUCd != null && valueUCd != null && !(configUCd.length() == 0) && !(valueUCd.length() == 0)) {
                final DeviceConfig config = devMng.readDeviceConfig(configUCd);
                final DeviceValueConfig vConfig = config.getDeviceValueConfig(valueUCd);
                outBean.setConfigName(config.getConfigName());
                outBean.setValueName(vConfig.getValueName());
                outBean.setSelectConfig(true);

                // Any non-empty dataConvertJson setting counts as converted data.
                final boolean isDataConvert = vConfig.getStrConfig("dataConvertJson") != null &&
                        !"".equals(vConfig.getStrConfig("dataConvertJson"));

                EnumDataType dataType = EnumDataType.TYPE_NONE;
                // The protocol's process class is created by reflection through its no-argument
                // constructor, only to ask what data type this value produces. If that fails or
                // the class is not an AbstractProtocol, the type stays TYPE_NONE and the failure
                // is only printed.
                final ModelManager.ProtocolData protocolData = modelMng.getProtocolData(config.getProtocolCd());
                try {
                    String className = protocolData.getProcessClass();
                    Class<?> classObject = Class.forName(className);
                    Object object = classObject.getDeclaredConstructor().newInstance();
                    if (object instanceof AbstractProtocol) {
                        final AbstractProtocol proto = (AbstractProtocol) object;
                        final Map<String, Object> paramsMap = new HashMap<>();
                        final ProtocolReadParams protocolParams = new ProtocolReadParams(paramsMap);
                        dataType = proto.getDataType(vConfig, protocolParams);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                final String selectDatabaseType = vConfig.getStrConfig("databaseType");
                // Limit type "1" makes getSampleDataArray fetch up to 1000 rows; "0" fetches only
                // the newest one. For example, a value with dataConvertJson set gets "1" even when
                // its protocol reports TYPE_NONE.
                if (isDataConvert || dataType == EnumDataType.TYPE_RECORD) {
                    outBean.setSelectDataLimitType("1");
                } else {
                    outBean.setSelectDataLimitType("0");
                }

                // A databaseType of "2" sets the no-save-database flag. Any other value, including
                // null, clears it.
                if ("2".equals(selectDatabaseType)) {
                    outBean.setNoSaveDataBase(true);
                } else {
                    outBean.setNoSaveDataBase(false);
                }
            }
        } catch (Exception e) {
            // A failure while reading the device settings, such as an unknown code, is only
            // printed, and the page is built without those fields.
            e.printStackTrace();
        }

        // Choosing a data source discards the column, where and split settings on the bean, then
        // loads fresh samples using the limit type set just above.
        if (inBean.isCommandAction("selectData")) {
            inBean.clearCommandAction();
            inBean.setColumnConfigJson(null);
            inBean.setWhereConfigJson(null);
            inBean.setSplitConfigJson(null);

            try {
                ObjectMapper fileMapper = new ObjectMapper();

                // Select Data Source
                ArrayList<LinkedHashMap<String, Object>> sampleArray = this.getSampleDataArray(outBean);

                outBean.setSampleData(ObjectUtil.toString(sampleArray));
                outBean.setSampleDataJson(StringUtil.toScriptString(fileMapper.writeValueAsString(sampleArray)));
                outBean.setEditMode(true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Same sample load as selectData, but the existing column, where and split settings are
        // kept.
        if (inBean.isCommandAction("updateDataSource")) {
            try {
                ObjectMapper fileMapper = new ObjectMapper();

                // Update Data Source
                ArrayList<LinkedHashMap<String, Object>> sampleArray = this.getSampleDataArray(outBean);

                outBean.setSampleData(ObjectUtil.toString(sampleArray));
                outBean.setSampleDataJson(StringUtil.toScriptString(fileMapper.writeValueAsString(sampleArray)));
                outBean.setEditMode(true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // The sample rows come back from the page as the string made by ObjectUtil.toString. They
        // are turned back into a list only to produce the script string; no query runs.
        if (inBean.isCommandAction("selectedColumn")) {
            try {
                ObjectMapper fileMapper = new ObjectMapper();

                // Select Columns
                Object value = ObjectUtil.toObject(inBean.getSampleData());
                ArrayList<LinkedHashMap<String, Object>> sampleArray = (ArrayList<LinkedHashMap<String, Object>>) value;

                outBean.setSampleDataJson(StringUtil.toScriptString(fileMapper.writeValueAsString(sampleArray)));
            } catch (Exception ex) {
                XCDBLog.error(valueUCd, METHODNAME, ex);
            }
            outBean.setEditMode(true);
            outBean.setSelectedColumn(true);
        }

        // With no name given, the first free default name is generated. Names already in use that
        // begin with タグ設定 are collected, then numbers are tried from 1 upward, padded to two
        // digits below 10. Example: with タグ設定01 and タグ設定02 taken, i=1 and i=2 hit the map and i=3
        // yields タグ設定03. タグ設定10 follows タグ設定09 with no extra padding.
        String configName = inBean.getTagConfigName();
        if (configName == null || configName.length() == 0) {

            HashMap<String, String> nameMap = new HashMap<>();
            for (TagConfig config : tagMng.getTagConfigList()) {
                try {
                    String name = config.getConfigName();
                    if (name.indexOf("タグ設定") == 0) {
                        nameMap.put(name, config.getConfigUCd());
                    }
                } catch (Exception ex) {
                    // A config whose name cannot be read is logged and skipped, so it never blocks
                    // a default name.
                    XCDBLog.error(valueUCd, METHODNAME, ex);
                }
            }

            configName = null;
            // If every number up to 999999 is taken, the loop ends holding its last candidate,
            // タグ設定999999, even though that name is in use.
            for (long i = 1; i <= 999999; i++) {
                String idx = null;
                if (i < 10) {
                    idx = "0" + i;
                } else {
                    idx = "" + i;
                }

                configName = "タグ設定" + idx;
                if (nameMap.get(configName) == null) {
                    break;
                }
            }
            outBean.setTagConfigName(configName);
        }

        // read follows a temporary save or a save that did not redirect. The sample data already
        // in the bean is shown again, edit mode stays on, column selection is off, and the
        // readConfig flag is set.
        if (inBean.isCommandAction("read")) {
            try {
                ObjectMapper fileMapper = new ObjectMapper();

                Object value = ObjectUtil.toObject(inBean.getSampleData());
                ArrayList<LinkedHashMap<String, Object>> sampleArray = (ArrayList<LinkedHashMap<String, Object>>) value;

                outBean.setSampleDataJson(StringUtil.toScriptString(fileMapper.writeValueAsString(sampleArray)));
            } catch (Exception ex) {
                XCDBLog.error(valueUCd, METHODNAME, ex);
            }
            outBean.setEditMode(true);
            outBean.setSelectedColumn(false);
            outBean.setReadConfig(true);
        }

        // The messaging URL is copied to outBean only when a forward config with protocol
        // xc_message_service exists and its URL differs from the default. When it matches the
        // default, outBean's value is left unset.
        String xcmqsUrl = null;
        String xcmqsUrlDefault = appMng.getAppConfig("xcmqs.url.default");
        if (xcmqsUrlDefault == null || "".equals(xcmqsUrlDefault)) {
            // This fallback is used only for the comparison below and is never copied into the
            // bean.
            xcmqsUrlDefault = "https://queue01.service.example/queue/";
        }
        try {
            final ForwardManager frdMng = ForwardManager.getInstance();
            // The first matching forward config wins, and later ones are ignored. A failure while
            // listing them is logged and leaves the URL null.
            for (final ForwardConfig config : frdMng.getForwardConfigList()) {
                if ("xc_message_service".equals(config.getProtocolCd())) {
                    xcmqsUrl = config.getStrConfig("xcmqsUrl");
                    break;
                }
            }
        } catch (Exception ex) {
            XCDBLog.error(valueUCd, METHODNAME, ex);
        }

        if ((xcmqsUrl != null) && !xcmqsUrlDefault.equals(xcmqsUrl)) {
            outBean.setXcmqsUrl(xcmqsUrl);
        }

        final ForwardMessage forward = forwardManager.getJspForwardMessage("tag2000", outBean);
        XCWebLog.info("END");
        return forward;
    }

    /**
     * Performs no checks, leaves errorMap untouched and always returns null.
     */
    @Override
    public ForwardMessage doValidate(final RequestContext requestContext,
                                     final ResponseContext responseContext,
                                     final FormBean formBean,
                                     final ErrorMap errorMap,
                                     final ForwardMessageManager forwardManager)
            throws ValidateException {
        final String METHODNAME = "doValidate";
        XCWebLog.info("START");
        ForwardMessage forward = null;
        XCWebLog.info("END");
        return forward;
    }

    /**
     * Accepts only a single path element. It rejects null, "." and "..", any forward slash,
     * backslash or NUL character, and any name that File would shorten. Example: "abc-123" passes,
     * while "../x" and "a/b" fail.
     */
    private static boolean isPlainFileName(final String name) {
        return name != null
                && !".".equals(name)
                && !"..".equals(name)
                && name.indexOf('/') < 0
                && name.indexOf('\\') < 0
                && name.indexOf('\0') < 0
                && name.equals(new File(name).getName());
    }

    /**
     * Parses sql with JSqlParser, lets XCSqlStatementVisitor fill an executable element from the
     * tree, and runs it. When overwriteDataStore is given, it goes into the execute params under
     * overwriteTableName. Records from a data-store result are drained into one list, which is
     * added to a new store. Any other result type yields a store given an empty list.
     */
    private XCSqlDataStore executeSql(final String sql, final XCSqlDataStore overwriteDataStore, final String overwriteTableName) throws Exception {
        final XCSqlDataStore result = new XCSqlDataStore();
        final ArrayList<XCSqlDataRecord> resultArray = new ArrayList<>();
        try (Reader reader = new StringReader(sql)) {
            final Statement statement = new CCJSqlParserManager().parse(reader);
            final XCSqlStatementElement element = new XCSqlStatementElement();
            final StatementVisitor visitor = new XCSqlStatementVisitor(element);
            statement.accept(visitor);

            final XCSqlExecuteParams params = new XCSqlExecuteParams();
            if (overwriteDataStore != null) {
                params.put(overwriteTableName, overwriteDataStore);
            }
            final Object value = element.execute(params);

            if (value instanceof XCSqlDataStore) {
                final XCSqlDataStore dataStore = (XCSqlDataStore) value;
                // Iteration consumes the executed store, so callers read rows only from the
                // returned store.
                while (dataStore.hasNext()) {
                    final XCSqlDataRecord record = dataStore.next();
                    resultArray.add(record);
                }
            }
        } catch (Exception ex) {
            // Failures from parsing or execution propagate unchanged to the caller.
            throw ex;
        }
        result.add(resultArray);
        return result;
    }

    /**
     * Queries the selected device value through xcc, newest rows first by t, and copies each
     * record into an ordered map keyed by column name. Limit type "0" fetches one row and "1" up
     * to 1000. limitSampleData is reset to "0" on each call and becomes "1" only when the list is
     * cut short by size.
     */
    private ArrayList<LinkedHashMap<String, Object>> getSampleDataArray(Tag2000Bean outBean) throws Exception {
        ArrayList<LinkedHashMap<String, Object>> sampleArray = new ArrayList<>();

        outBean.setLimitSampleData("0");
        XCSqlDataStore samples = null;
        if ("0".equals(outBean.getSelectDataLimitType())) {
            String sql = "select * from xcc('" + outBean.getConfigName() + "','" + outBean.getValueName() + "') as tbl order by t desc limit 1";
            samples = executeSql(sql, null, null);
        } else if ("1".equals(outBean.getSelectDataLimitType())) {
            String sql = "select * from xcc('" + outBean.getConfigName() + "','" + outBean.getValueName() + "') as tbl order by t desc limit 1000";
            samples = executeSql(sql, null, null);
        }
        while (samples.hasNext()) {
            LinkedHashMap<String, Object> recMap = new LinkedHashMap<String, Object>();
            XCSqlDataRecord record = samples.next();
            for (String c : record.keySet()) {
                recMap.put(c, record.get(c));
            }
            sampleArray.add(recMap);

            // After each row is added, the estimated memory of the whole list is checked. Once it
            // passes 1 MiB (1024*1024 = 1048576 bytes), the row just added is kept, the truncation
            // flag is set and reading stops. Example: with rows near 3072 bytes each, about 341
            // rows fit before the cutoff.
            long memorySize = RamUsageEstimator.sizeOf(sampleArray);
            if (memorySize > (1024 * 1024)) {
                outBean.setLimitSampleData("1");
                break;
            }
        }

        return sampleArray;
    }
}
