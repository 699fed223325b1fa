/*
 * Builds the tag-setting list screen and handles its button commands before listing. The command
 * name in the form bean picks a branch: back redirects to the caller, add and edit redirect to the
 * editing screen with a new bean, and delete, forceDelete and copy change files in the tag
 * directory and then fall through to listing. Listing reads every dot-free file in that directory
 * under its lock file, decodes it with its file name as key, and parses the JSON. It then enriches
 * each record from the device, model and protocol managers and forwards to the tag1000 JSP.
 */
package jp.co.sysarex.apl.cmd.tag;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.UUID;

import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.apl.common.utils.CryptoUtils;
import jp.co.sysarex.apl.common.utils.XCFileLockManager;
import jp.co.sysarex.apl.common.utils.XCFileUtils;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceManager;
import jp.co.sysarex.config.device.DeviceValueConfig;
import jp.co.sysarex.config.device.ModelManager;
import jp.co.sysarex.config.tag.TagManager;
import jp.co.sysarex.process.device.protocol.AbstractProtocol;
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

import org.apache.commons.io.FileUtils;

/**
 * タグ設定一覧表示コマンドです。
 */
public class Tag1000View extends ActionCommand {

    /** ログに表示するクラス名称 */
    private static String CLASSNAME = Tag1000View.class.getName();

    /**
     * Accepts only names with no dot, so the ".lock" files made beside each setting file, and any
     * other dotted name, never appear in the list.
     */
    private FilenameFilter filter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            if(name.indexOf(".") != -1) {
                return false;
            }
            return true;
        }
    };

    /**
     * Branches run in a fixed order: back, directory creation, delete, forceDelete, copy, add,
     * edit, then listing. A failed back lookup, a failed edit or any finished file operation ends
     * in the listing, so the screen is rebuilt with the current directory contents.
     */
    @Override
    public ForwardMessage doExecute(RequestContext requestContext, ResponseContext responseContext, FormBean formBean, ForwardMessageManager forwardManager) throws CommandExecuteException {
        /** ログに表示するメソッド名称 */
        final String METHODNAME = "doExecute";
        XCWebLog.info("START");

        Tag1000Bean inBean = (Tag1000Bean)formBean;
        // The output bean is the same object as the input bean, so a value set on outBean, such as
        // the return key at 483, is seen through inBean afterwards.
        Tag1000Bean outBean = inBean;

        if(outBean == null) {
            outBean = new Tag1000Bean();
        }

        XCAppManager appMng = XCAppManager.getInstance();
        DeviceManager devMng = DeviceManager.getInstance();
        TagManager tagMng = TagManager.getInstance();
        ModelManager modelMng = ModelManager.getInstance();
        XCFileLockManager lockMng = XCFileLockManager.getInstance();
        // One mapper serves every JSON read and write in this request.
        ObjectMapper mapper = new ObjectMapper();

        // 戻り先セッションキー設定
        if(outBean.getReturnKey() == null) {
            // The caller's session key is captured only on the first visit; later submissions keep
            // the stored key so back still returns to the original screen.
            outBean.setReturnKey(inBean.getPrevSessionKey());
        }

        if(inBean.isCommandAction("back")) {
            // When no session bean is stored under the return key, back does not redirect and the
            // normal listing is shown instead.
            SessionBean sessionBean = this.getSessionBean(inBean.getReturnKey());
            if(sessionBean != null) {
                // Clearing the command keeps the earlier screen from replaying its last action
                // after the redirect.
                sessionBean.inBean.clearCommandAction();
                ForwardMessage forward = forwardManager.getRedirectForwardMessage(sessionBean.action.path, sessionBean.inBean);
                XCWebLog.info("END");
                return forward;
            }
        }

        // The tag directory comes from application config; every config file is resolved against
        // it.
        String tagPath = appMng.getAppConfig("xciot.path.tag");

        // タグ設定データ保存パス
        File tagFilePath = new File(tagPath);

        // タグ設定データ保存パスが存在しない場合作成する
        if(!tagFilePath.exists()) {
            // A failed creation is ignored; listFiles then returns null and the list shows no
            // records.
            try {
                FileUtils.forceMkdir(tagFilePath);
            } catch (Exception e) {
            }
        }

        // 選択された設定を削除
        if (inBean.isCommandAction("delete")) {
            // The code comes from the request and is turned into a file by the tag manager, not by
            // resolveConfigFile.
            String configUCd = inBean.getConfigUCd();
            try {
                // タグ設定ファイル
                File configFile = tagMng.getXcTagConfigFile(configUCd);
                // Deletion runs while holding the file's exclusive lock, so it cannot overlap a
                // read of the same file made under that lock.
                lockMng.exclusiveLock(configFile.getAbsolutePath() + ".lock", true, 0, () -> {
                    XCFileUtils.delete(tagFilePath, configFile);
                    return null;
                });
            }
            catch(Exception ex) {
                // A failed delete is only printed; the listing still runs and still shows the file
                // if it survived.
                ex.printStackTrace();
            }
        }

        // 選択された設定を強制削除
        if (inBean.isCommandAction("forceDelete")) {
            String configUCd = inBean.getConfigUCd();
            try {
                // タグ設定ファイル
                File configFile = tagMng.getXcTagConfigFile(configUCd, false);
                if(configFile.exists()) {
                    // ファイルロックを取得して削除
                    try {
                        // An inner catch keeps a lock or delete failure from reaching the outer
                        // catch, though both only print the stack trace.
                        lockMng.exclusiveLock(configFile.getAbsolutePath() + ".lock", true, 0, () -> {
                            XCFileUtils.delete(tagFilePath, configFile);
                            return null;
                        });
                    }
                    catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        // 選択された設定をコピー
        if (inBean.isCommandAction("copy")) {
            String newConfigName = inBean.getNewConfigName();
            String configUCd = inBean.getConfigUCd();

            // A true result means the new name was rejected, and no copy is made.
            boolean isError = tagMng.checkConfigName("", newConfigName, outBean);

            if(!isError) {
                // タグ設定ファイル
                try {
                    // The code is checked to name a file strictly inside the tag directory before
                    // anything is read.
                    File configFile = resolveConfigFile(tagFilePath, configUCd);

                    // The source file's lock is held for the whole copy, and the same lock path is
                    // requested again inside it for the read.
                    lockMng.exclusiveLock(configFile.getAbsolutePath() + ".lock", true, 0, () -> {
                        // タグ設定ファイル読み込み
                        byte[] bytes2 = (byte[])lockMng.exclusiveLock(configFile.getAbsolutePath() + ".lock", true, 0, () -> {
                            // The raw bytes are read as UTF-8 text and passed to decode2 with the
                            // source code as key.
                            return FileUtils.readFileToByteArray(configFile);
                        });

                        // 新規設定コード用ランダム文字列を作成
                        String newConfigUCd = UUID.randomUUID().toString();

                        // 新規設定ファイル
                        File newConfigFile = new File(tagFilePath, newConfigUCd);

                        // 取得したJSONをデコード
                        String decJson = CryptoUtils.decode2(configUCd, new String(bytes2, "UTF-8"));

                        // 新規JSON作成
                        Map<String,Object> jsonMap = mapper.readValue(decJson, new TypeReference<Map<String, Object>>(){});

                        // タグ設定コード、名称を置き換える
                        jsonMap.put("configUCd", newConfigUCd);
                        // Only the top-level code and name are changed; every other key is copied
                        // unchanged.
                        jsonMap.put("configName", newConfigName);

                        // テーブル設定を置き換える
                        String editJson = (String)jsonMap.get("editJson");
                        // editJson is a JSON string nested inside the setting, so its own
                        // tagConfigName is rewritten too; an absent or empty value is left as is.
                        if(editJson != null && editJson.length() != 0) {
                            // テーブル設定JSONを分解
                            Map<String,Object> map = JsonUtils.toMap(editJson);

                            // 置き換える
                            map.put("tagConfigName", newConfigName);

                            // セットし直し
                            jsonMap.put("editJson", JsonUtils.toJson(map));
                        }

                        // JSON文字列を作り直す
                        String json = mapper.writeValueAsString(jsonMap);

                        // JSONをエンコード
                        String encJson = CryptoUtils.encode2(newConfigUCd, json);

                        // 新設定ファイルに書き込む
                        FileUtils.writeByteArrayToFile(newConfigFile, encJson.getBytes("UTF-8"));
                        // The new file is written while only the source lock is held.
                        return null;
                    });
                }
                catch(Exception ex) {
                    // Any failure from lookup to write is printed and the copy is dropped without
                    // a message on the screen.
                    ex.printStackTrace();
                }
            }
        }

        // 新規設定追加
        if (inBean.isCommandAction("add")) {
            // A fresh bean opens the editing screen empty; its return key is this screen's session
            // key, so back from there returns here.
            Tag2000Bean tag2000Bean = new Tag2000Bean();
            tag2000Bean.setReturnKey(inBean.getSessionKey());

            ForwardMessage forward = forwardManager.getRedirectForwardMessage("../main/", tag2000Bean);
            XCWebLog.info("END");
            return forward;
        }

        // 既存設定編集
        if (inBean.isCommandAction("edit")) {
            // Edit loads the stored setting and copies its fields into a bean for the editing
            // screen.
            String configUCd = inBean.getConfigUCd();
            try {
                // The code must resolve to a file inside the tag directory, or an IOException
                // skips to the listing.
                File configFile = resolveConfigFile(tagFilePath, configUCd);
                byte[] bytes = (byte[])lockMng.exclusiveLock(configFile.getAbsolutePath() + ".lock", true, 0, () -> {
                    return FileUtils.readFileToByteArray(configFile);
                });

                // 取得したJSONをデコード
                String decJson = CryptoUtils.decode2(configUCd, new String(bytes, "UTF-8"));

                // JSONMap操作
                Map<String,Object> jsonMap = mapper.readValue(decJson, new TypeReference<Map<String, Object>>(){});

                // Each value is cast to String, so a stored non-string value throws and the
                // request falls through to the listing.
                String configName = (String)jsonMap.get("configName");
                String deviceUCd = (String)jsonMap.get("selectDeviceUCd");
                String valueUCd = (String)jsonMap.get("selectValueUCd");
                String columnConfigJson = (String)jsonMap.get("columnConfigJson");
                String whereConfigJson = (String)jsonMap.get("whereConfigJson");
                String splitConfigJson = (String)jsonMap.get("splitConfigJson");
                String editJson = (String)jsonMap.get("editJson");
                String sampleData = (String)jsonMap.get("sampleData");
                String selectDataLimitType = (String)jsonMap.get("selectDataLimitType");
                String limitSampleData = (String)jsonMap.get("limitSampleData");

                Tag2000Bean tag2000Bean = new Tag2000Bean();
                tag2000Bean.setTagConfigUCd(configUCd);
                tag2000Bean.setTagConfigName(configName);
                tag2000Bean.setSaveConfigName(configName);
                // The device code fills both the config code and the selected config code of the
                // editing bean.
                tag2000Bean.setConfigUCd(deviceUCd);
                tag2000Bean.setSelectConfigUCd(deviceUCd);
                tag2000Bean.setSelectValueUCd(valueUCd);
                tag2000Bean.setColumnConfigJson(columnConfigJson);
                tag2000Bean.setWhereConfigJson(whereConfigJson);
                tag2000Bean.setSplitConfigJson(splitConfigJson);
                tag2000Bean.setEditJson(editJson);
                tag2000Bean.setSampleData(sampleData);
                // An older file without limitSampleData opens with "0".
                tag2000Bean.setLimitSampleData(limitSampleData == null?"0":limitSampleData);
                tag2000Bean.setSelectDataLimitType(selectDataLimitType);
                tag2000Bean.setEditMode(true);
                tag2000Bean.setSelectedColumn(true);
                // The "read" command makes the editing screen run its read action on arrival, with
                // edit mode and column selection already on.
                tag2000Bean.setCommandAction("read");
                tag2000Bean.setReturnKey(inBean.getSessionKey());

                ForwardMessage forward = forwardManager.getRedirectForwardMessage("../main/", tag2000Bean);
                XCWebLog.info("END");
                return forward;
            }
            catch(Exception ex) {
                // Any read, decode or parse failure is printed and the list is shown instead of
                // the editor.
                ex.printStackTrace();
            }
        }

        // 設定セーブデータ
        File[] files = tagFilePath.listFiles(filter);
        // listFiles returns null when the directory is missing or unreadable; that case becomes an
        // empty array.
        if(files != null) {
            // 更新日時順にソートする（新しい順）
            Arrays.sort(files, new Comparator<File>() {

                @Override
                public int compare(File file1, File file2) {
                    // Arguments are swapped in the comparison, so newer files sort first.
                    return Long.compare(file2.lastModified(), file1.lastModified());
                }

            });
        }
        else {
            files = new File[0];
        }

        // 設定ファイルタイムスタンプ書式
        SimpleDateFormat sdf = new SimpleDateFormat("yy/MM/dd HH:mm");

        // 一覧データを作成する
        ArrayList<Tag1000Bean.Tag1000Record> array = new ArrayList<Tag1000Bean.Tag1000Record>();
        for(File configFile : files) {
            try {
                // The file name is the config code and also the key that decode2 needs for this
                // file.
                String configUCd = configFile.getName().replaceAll(".json", "");
                // Each file is read under its own lock so a concurrent copy, delete or save does
                // not yield a partial read.
                byte[] bytes = (byte[])lockMng.exclusiveLock(configFile.getAbsolutePath() + ".lock", true, 0, () -> {
                    return FileUtils.readFileToByteArray(configFile);
                });

                // 取得したJSONをデコード
                String decJson = CryptoUtils.decode2(configUCd, new String(bytes, "UTF-8"));

                // JSONMap操作
                Map<String,Object> jsonMap = mapper.readValue(decJson, new TypeReference<Map<String, Object>>(){});

                // The device filter applies only when both codes were passed in; a file whose
                // stored codes differ, including a missing code, is left out of the list.
                if(inBean.getDeviceConfigUCd() != null && inBean.getDeviceValueUCd() != null) {
                    String deviceConfigUCd = (String)jsonMap.get("selectDeviceUCd");
                    String deviceValueUCd = (String)jsonMap.get("selectValueUCd");

                    if(!inBean.getDeviceConfigUCd().equals(deviceConfigUCd) || !inBean.getDeviceValueUCd().equals(deviceValueUCd)) {
                        continue;
                    }
                }

                Tag1000Bean.Tag1000Record record = new Tag1000Bean.Tag1000Record();

                record.configUCd = (String)jsonMap.get("configUCd");
                record.configName = (String)jsonMap.get("configName");
                record.deviceUCd = (String)jsonMap.get("selectDeviceUCd");
                record.valueUCd = (String)jsonMap.get("selectValueUCd");
                record.selectDataLimitType = (String)jsonMap.get("selectDataLimitType");
                // The timestamp is taken from the file's modification time, not from the JSON.
                record.configUpdateDate = sdf.format(configFile.lastModified());

                // Which JSON marks a saved setting depends on the limit type: for "0" the split
                // setting is checked, for other values the column setting. Null, empty and "[]"
                // all count as not saved; a null limit type leaves the flag false.
                if(record.selectDataLimitType != null) {
                    if("0".equals(record.selectDataLimitType)) {
                        String splitConfigJson = (String)jsonMap.get("splitConfigJson");
                        // configSaveされている場合の条件判断
                        if(   splitConfigJson     != null
                           && splitConfigJson.length() != 0
                           && !"[]".equals(splitConfigJson)) {
                            record.setConfigSave(true);
                        }
                    }
                    else {
                        String columnConfigJson = (String)jsonMap.get("columnConfigJson");
                        // configSaveされている場合の条件判断
                        if(   columnConfigJson     != null
                           && columnConfigJson.length() != 0
                           && !"[]".equals(columnConfigJson)) {
                            record.setConfigSave(true);
                        }
                    }
                }

                // A record without a device code keeps null device, model, protocol and URL
                // fields.
                if(record.deviceUCd != null && record.deviceUCd.length() != 0) {
                    // デバイス設定を読み込む
                    DeviceConfig config = devMng.readDeviceConfig(record.deviceUCd);
                    // 値設定を取得する
                    DeviceValueConfig vConfig = config.getDeviceValueConfig(record.valueUCd);
                    // デバイス名称、値名称を設定する
                    record.deviceName = config.getConfigName();
                    // If the device config or value config is not found, the resulting exception
                    // drops only this record at 803.
                    record.valueName = vConfig.getValueName();
                    // モデルの設定情報を取得する
                    ModelManager.DeviceData deviceData = modelMng.getDeviceData(config.getModelCd());
                    // プロトコルの設定情報を取得する
                    ModelManager.ProtocolData protocolData = modelMng.getProtocolData(config.getProtocolCd());

                    // When the model is unknown, the record is flagged as a plugin error and falls
                    // back to names kept in the device config, or to a fixed placeholder when
                    // those are null.
                    if(deviceData != null) {
                        record.isPluginError = false;
                        record.makerTitle = deviceData.getMakerTitle();
                        record.makerName = deviceData.getMakerName();
                        record.modelName = deviceData.getModelName();
                    }
                    else {
                        record.isPluginError = true;
                        record.makerTitle = config.getMakerTitle() == null ? "プラグイン削除" : config.getMakerTitle();
                        record.makerName = config.getMakerName() == null ? "プラグイン削除" : config.getMakerName();
                        record.modelName = config.getModelName() == null ? "プラグイン削除" : config.getModelName();
                    }
                    // The protocol class named by the plugin is loaded and built reflectively, and
                    // the URL is taken only when it extends AbstractProtocol; a load or build
                    // failure is printed and leaves the URL null.
                    if(protocolData != null) {
                        record.protocolName = protocolData.getProtocolName();
                        try {
                            String className = protocolData.getProcessClass();
                            Class<?> classObject = Class.forName(className);
                            Object object = classObject.getDeclaredConstructor().newInstance();
                            if(object instanceof AbstractProtocol) {
                                AbstractProtocol proto = (AbstractProtocol)object;
                                record.url = proto.getUrl(config);
                            }
                        }
                        catch(Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    else {
                        record.protocolName = config.getProtocolName() == null ? "プラグイン削除" : config.getProtocolName();
                    }
                    // Reached whenever no URL came from the protocol object, including when
                    // protocolData is null; then the URL stored in the device config, or the
                    // placeholder, is used.
                    if(record.url == null) {
                        record.url = config.getUrl() == null ? "プラグイン削除" : config.getUrl();
                    }
                }

                array.add(record);

            }
            catch(Exception ex) {
                // A failure on one file skips only that file's record; the loop goes on with the
                // rest.
                ex.printStackTrace();
            }
        }

        // The list is rebuilt on every request and replaces whatever the bean held before.
        outBean.recordList = array.toArray(new Tag1000Bean.Tag1000Record[0]);
        // The tag manager supplies the list of corrupted settings shown on the same screen.
        outBean.setCorruptedList(tagMng.getConfigErrorList());
        ForwardMessage forward = forwardManager.getJspForwardMessage("tag1000", outBean);

        XCWebLog.info("END");
        return forward;
    }

    /**
     * タグ設定データ保存パス配下の設定ファイルを取得します。
     */
    private static File resolveConfigFile(File baseDir, String name) throws IOException {
        // Both paths are made canonical so ".." parts and links are resolved before comparing. For
        // example, "../x" resolves outside the base and an empty name resolves to the base itself;
        // both throw IOException, and otherwise the non-canonical file is returned.
        File file = new File(baseDir, name);
        File base = baseDir.getCanonicalFile();
        File target = file.getCanonicalFile();
        if(target.equals(base) || !target.toPath().startsWith(base.toPath())) {
            throw new IOException("invalid config code: " + name);
        }
        return file;
    }

    @Override
    public ForwardMessage doValidate(RequestContext requestContext, ResponseContext responseContext,
            FormBean formBean, ErrorMap errorMap, ForwardMessageManager forwardManager) throws ValidateException {
        /** ログに表示するメソッド名称 */
        final String METHODNAME = "doValidate";
        XCWebLog.info("START");

        // No input checks are made here; null is returned and errorMap is left untouched.
        ForwardMessage forward = null;

        XCWebLog.info("END");
        return forward;
    }

}
