/*
 * Lists device-save error files under the configured error-database root and lets the user export
 * selected files as one tar.gz download or delete them. The selection arrives in valueJson under
 * deviceSaveErrorSelectUCd as comma-separated "configUCd:valueUCd:fileName" keys, the same form
 * DeviceSaveErrorBean.setUniqueKey builds. The colons become slashes to give paths relative to the
 * root, and each path is checked against the canonical root before use. Unless an export succeeds,
 * a map built from DeviceManager turns each file's first two directory names into a device name
 * and value title, and the rows go to the sys8000 JSP.
 */
package jp.co.sysarex.apl.cmd.system;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.sysarex.apl.common.cmd.DeviceHeaderBean;
import jp.co.sysarex.apl.common.cmd.DeviceValueBean;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.apl.common.utils.XCFileUtils;
import jp.co.sysarex.apl.common.utils.XCTarCompressorManager;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.config.device.DeviceConfig;
import jp.co.sysarex.config.device.DeviceManager;
import jp.co.sysarex.config.device.DeviceValueConfig;
import jp.co.sysarex.xc.webfw.ctrl.BinaryDataFormBean;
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
import jp.co.sysarex.xc.webfw.util.FileUtil;

import org.apache.commons.io.FileUtils;

/**
 * システム管理_デバイス保存エラー一覧画面 (MVC-1 Controller)
 */
public class Sys8000View extends ActionCommand {

    private static String CLASSNAME = Sys8000View.class.getName();

    /**
     * デバイス設定構造体
     */
    static class deviceStructure {
        /**
         * configName holds the device name; valueMap maps each value unique code to its title.
         */
        String configName = null;
        HashMap<String, String> valueMap = null;
    }

    @Override
    public ForwardMessage doExecute(RequestContext requestContext, ResponseContext responseContext, FormBean formBean, ForwardMessageManager forwardManager) throws CommandExecuteException {

        final String METHODNAME = "doExecute";
        XCWebLog.info("START");

        Sys8000Bean inBean = (Sys8000Bean) formBean;
        Sys8000Bean outBean = inBean;
        if (outBean == null) {
            outBean = new Sys8000Bean();
        }
        // Sys7000View sets this key explicitly; otherwise the previous session key is used.
        if (outBean.getReturnKey() == null) {
            outBean.setReturnKey(inBean.getPrevSessionKey());
        }

        XCAppManager appMng = XCAppManager.getInstance();

        /**
         * 戻る/キャンセルボタン押下時処理
         */
        if (inBean.isCommandAction("back")) {

            // With no stored session, "back" falls through and the list is rendered again.
            SessionBean sessionBean = this.getSessionBean(inBean.getReturnKey());
            if (sessionBean != null) {
                sessionBean.inBean.clearCommandAction(); // 戻り先の処理で再度処理が行われないようにcommandActionをクリア

                // The redirect target is the action path saved in the session, sent with that
                // session's bean.
                ForwardMessage forward = forwardManager.getRedirectForwardMessage(sessionBean.action.path, sessionBean.inBean);
                XCWebLog.info("END");
                return forward;
            }
        }

        if (inBean.isCommandAction("export")) {
            inBean.clearCommandAction();

            try {
                // TAR で圧縮
                XCTarCompressorManager tarManager = new XCTarCompressorManager();

                // getRootPath always ends in '/', so a relative path can be appended directly.
                String rootPath = getRootPath(appMng);
                Map<String, Object> systemConfigMap = JsonUtils.toMap(inBean.getValueJson());
                String filePaths = (String) systemConfigMap.get("deviceSaveErrorSelectUCd");
                if (filePaths != null && !"".equals(filePaths)) {
                    // Example: "d1:v1:a.csv,d1:v2:b.csv" becomes "d1/v1/a.csv,d1/v2/b.csv" and is
                    // then split into two relative paths.
                    filePaths = filePaths.replaceAll(":", "/");
                    String[] filePathArr = null;
                    if (filePaths.indexOf(",") != -1) {
                        filePathArr = filePaths.split(",");
                    } else {
                        filePathArr = new String[1];
                        filePathArr[0] = filePaths;
                    }

                    for (String filePath : filePathArr) {
                        File f = new File(rootPath + filePath);
                        // One missing or out-of-root file aborts the whole export, so no archive
                        // is produced.
                        if (!f.exists() || !isUnderRootPath(rootPath, f)) {
                            throw new Exception("予期せぬエラーです。[" + getFileName(filePath) + "]が見つかりませんでした。既に削除されている可能性があります。");
                        }
                        // The absolute source path is passed together with the relative path under
                        // the root.
                        tarManager.addFileEntry(rootPath + filePath, filePath);
                    }

                    /**
                     * 任意圧縮ファイルを保存されたディレクトリを取得
                     */
                    // AppConfigよりパスを取得
                    String trxTaskPath = appMng.getAppConfig("xciot.path.setting.saveerror.export.trx");

                    // The export directory is created if absent so the archive can be written
                    // there.
                    File trxTaskFile = new File(trxTaskPath);
                    if (!trxTaskFile.exists()) {
                        FileUtils.forceMkdir(trxTaskFile);
                    }
                    // The archive name is the current time in milliseconds plus ".tar.gz".
                    String tarFileName = System.currentTimeMillis() + ".tar.gz";
                    String tarPath = FileUtil.pathAppend(trxTaskPath, tarFileName);

                    tarManager.createTarGz(tarPath, false);

                    File downloadFile = new File(tarPath);
                    if (downloadFile != null && downloadFile.exists()) {
                        BinaryDataFormBean dataBean = new BinaryDataFormBean();
                        dataBean.setContentType(BinaryDataFormBean.MimeType.APPLICATION_OCTET_STREAM.getType());
                        dataBean.setFile(downloadFile);
                        dataBean.setFileName(tarFileName);

                        // Returning the binary forward here skips the END log and the list
                        // rendering below.
                        return forwardManager.getBinaryDataForwardMessage(dataBean);
                    } else {
                        throw new Exception("予期せぬエラーです。エクスポートファイルを圧縮したファイルが見つかりませんでした。既に削除されている可能性があります。");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The failure message is shown on the list page, which is still built below.
                outBean.setErrorMsg("error", "ダウンロードに失敗しました。:" + e.getMessage());
            }
        }
        
        if (inBean.isCommandAction("delete")) {
            inBean.clearCommandAction();
            
            // Each file is handled on its own: one failure is recorded and the loop goes on,
            // unlike export.
            ArrayList<String> errMsgArr = new ArrayList<>();
            ArrayList<String> retMsgArr = new ArrayList<>();
            
            try {
                String rootPath = getRootPath(appMng);
                Map<String, Object> systemConfigMap = JsonUtils.toMap(inBean.getValueJson());
                String filePaths = (String) systemConfigMap.get("deviceSaveErrorSelectUCd");
                if (filePaths != null && !"".equals(filePaths)) {
                    filePaths = filePaths.replaceAll(":", "/");
                    String[] filePathArr = null;
                    if (filePaths.indexOf(",") != -1) {
                        filePathArr = filePaths.split(",");
                    } else {
                        filePathArr = new String[1];
                        filePathArr[0] = filePaths;
                    }

                    for (String filePath : filePathArr) {
                        File downloadFile = new File(rootPath + filePath);
                        // A file that is missing or that resolves outside the root is reported as
                        // not found and is never deleted.
                        if (downloadFile != null && downloadFile.exists() && isUnderRootPath(rootPath, downloadFile)) {
                            try {
                                // File.delete returns false instead of throwing for most failures,
                                // so both outcomes are recorded as a failure message.
                                if (downloadFile.delete()) {
                                    retMsgArr.add("・[" + getFileName(filePath) + "]の削除に成功しました。");
                                } else {
                                    errMsgArr.add("・[" + getFileName(filePath) + "]の削除に失敗しました。");
                                }
                            } catch(Exception e) {
                                errMsgArr.add("・[" + getFileName(filePath) + "]の削除に失敗しました。:" + e.getMessage());
                            }
                        } else {
                            errMsgArr.add("・[" + getFileName(filePath) + "]が見つかりませんでした。既に削除されている可能性があります。");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                errMsgArr.add("削除に失敗しました。:" + e.getMessage());
            }
            // Messages are joined with <br> for HTML display; an empty list gives an empty string.
            outBean.setDeleteSuccessFileNames(String.join("<br>", retMsgArr.toArray(new String[0])));
            outBean.setErrorMsg("error", String.join("<br>", errMsgArr.toArray(new String[0])));
        }
        /* 設定値読み込み */
        DeviceManager devMng = DeviceManager.getInstance();
        DeviceConfig[] configList = devMng.getDeviceConfigList();

        // デバイスのユニークコードから、デバイス名とデバイス値のユニークコードに紐づくタイトルを取得するマップ
        HashMap<String, deviceStructure> deviceNameMap = new HashMap<>();
        for (DeviceConfig config : configList) {
            DeviceHeaderBean deviceBean = new DeviceHeaderBean(config);
            // Devices with a plugin error are left out of the map, so their files are listed as
            // deleted.
            if (deviceBean.isPluginError()) {
                continue;
            }
            // Map<デバイス値のユニークコード, デバイス値のタイトル>
            HashMap<String, String> _valueMap = new HashMap<>();
            for (String key : config.getDeviceValueMap().keySet()) {
                DeviceValueConfig vConfig = config.getDeviceValueConfig(key);
                DeviceValueBean valueBean = new DeviceValueBean(config, vConfig);
                _valueMap.put(valueBean.getValueUCd(), valueBean.getTitle());
            }
            deviceStructure struct = new deviceStructure();
            struct.configName = config.getConfigName();
            struct.valueMap = _valueMap;

            // The key is the config unique code, which matches the first directory level under the
            // root.
            deviceNameMap.put(config.getConfigUCd(), struct);
        }

        // ファイルリスト表示用
        ArrayList<Sys8000Bean.DeviceSaveErrorBean> array = new ArrayList<>();
        // 削除済を表示するときの表示値
        String alreadyDeleteConfigName = "<<削除済>>";
        // Rows whose config or value code is not in the map get these placeholder labels.
        String alreadyDeleteTitle = "<<削除済>>";
        File[] fileList = null;
        try {
            // Unlike getRootPath, this root has no trailing '/'; the leading '/' of each relative
            // path is stripped below instead.
            String rootPath = new File(appMng.getAppConfig("xciot.path.error.database.trx")).getAbsolutePath();
            fileList = XCFileUtils.getFileListDirPath(rootPath);
            // ルートパスの'\'を'/'に変換
            rootPath = rootPath.replaceAll("\\\\", "/");
            String configUCd = null;
            String valueUCd = null;
            SimpleDateFormat sdf = new SimpleDateFormat("yy/MM/dd HH:mm");
            String row_configName = null;
            String row_title = null;
            for (File file : fileList) {
                String filePath = file.getAbsolutePath();
                // '\'を'/'に変換
                filePath = filePath.replaceAll("\\\\", "/");
                // rootPathを除去してrestPathのみにする
                String restPath = filePath.replace(rootPath, "");
                // restPath文字列の初めに'/'が含まれている場合、除去
                restPath = (restPath.startsWith("/")) ? restPath.substring(1) : restPath;

                // Example: "/data/err/d1/v1/a.csv" minus root "/data/err" gives "d1/v1/a.csv",
                // split into ["d1","v1","a.csv"]; files fewer than three levels deep are skipped.
                String[] pathList = restPath.split("/");
                if (pathList.length > 2) {
                    configUCd = pathList[0];
                    valueUCd  = pathList[1];

                    // デバイスマネージャーより取得したコンフィグユニークコードのリストに削除されたConfigUCdが含まれていない場合、削除済と表示するために別の値を設定する。
                    if (deviceNameMap.containsKey(configUCd)) {
                        // configUCd and valueUCd are reused across iterations, but both are
                        // reassigned for every file that passes the depth check.
                        row_configName = deviceNameMap.get(configUCd).configName;
                    } else {
                        row_configName = alreadyDeleteConfigName;
                    }

                    // デバイスマネージャーより取得した値ユニークコードのリストに削除されたvalueUCdが含まれていない場合、削除済と表示するために別の値を設定する。
                    if (deviceNameMap.get(configUCd)!=null && deviceNameMap.get(configUCd).valueMap.containsKey(valueUCd)) {
                        // The title is looked up only when the device exists and has this value
                        // code.
                        row_title = deviceNameMap.get(configUCd).valueMap.get(valueUCd);
                    } else {
                        row_title = alreadyDeleteTitle;
                    }

                    Sys8000Bean.DeviceSaveErrorBean bean = new Sys8000Bean.DeviceSaveErrorBean();
                    // The key uses only the first two segments plus the file's own name, the form
                    // export and delete split back into a path.
                    bean.setUniqueKey(configUCd, valueUCd, file.getName());
                    bean.configName = row_configName;
                    bean.title = row_title;
                    bean.fileName = file.getName();
                    // The modification time is shown as yy/MM/dd HH:mm in the server's default
                    // time zone.
                    bean.createDate = sdf.format(file.lastModified());

                    array.add(bean);
                }
            }
        } catch (IOException e) {
            // On an IOException the list keeps the rows collected before the failure.
            e.printStackTrace();
        }
        outBean.recordList = array.toArray(new Sys8000Bean.DeviceSaveErrorBean[0]);

        ForwardMessage forward = forwardManager.getJspForwardMessage("sys8000", outBean);
        XCWebLog.info("END");

        return forward;
    }

    /**
     * 前段でエラーが発生しなければ通過
     *
     */
    @Override
    public ForwardMessage doValidate(RequestContext requestContext, ResponseContext responseContext, FormBean formBean, ErrorMap errorMap,
            ForwardMessageManager forwardManager) throws ValidateException {

        final String METHODNAME = "doValidate";
        XCWebLog.info("START");

        ForwardMessage forward = null;
        XCWebLog.info("END");
        return forward;
    }

    /**
     * errorDatabaseまでのパスを取得(抽出)するメソッド
     */
    private String getRootPath(XCAppManager appMng) {
        // The same config key as the listing root, normalised to forward slashes with exactly one
        // trailing '/'.
        String rootPath = new File(appMng.getAppConfig("xciot.path.error.database.trx")).getAbsolutePath();
        // ルートパスの'\'を'/'に変換
        rootPath = rootPath.replaceAll("\\\\", "/");
        // ルートパスの末尾の文字が'/'でない場合、末尾に'/'を付与
        rootPath = (rootPath.endsWith("/")) ? rootPath : rootPath + "/";
        return rootPath;
    }

    /**
     * ファイルがルートパス配下にあるかを判定する(パス外へのアクセス防止)
     */
    private boolean isUnderRootPath(String rootPath, File file) {
        try {
            // Canonical paths resolve ".." and links. Adding the separator stops a sibling such as
            // /a/err2/x from matching root /a/err.
            String canonicalRoot = new File(rootPath).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(canonicalRoot);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside the root.
            return false;
        }
    }
    
    /**
     * Returns the last '/'-separated segment; a path with no '/' gives null, which then prints as
     * "[null]" in messages.
     */
    private String getFileName(String filePath) {
        String fileName = null;
        if (filePath.indexOf("/") != -1) {
            String[] paths = filePath.split("/");
            fileName = paths[paths.length - 1];
        }
        return fileName;
    }
}
