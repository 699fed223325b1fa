/*
 * Manages JDBC driver jar files kept in a configured directory and renders them as a list on the
 * "sys2000" screen. It can redirect back to the previous screen, delete a file chosen by a code,
 * or store an uploaded jar. Delete and save run before the listing is built, so the list shown in
 * the same response already reflects their effect. Each file is identified to the page by the MD5
 * hex of its file name, and delete matches on that code. The listing first makes one row per file
 * in the directory, then overlays state taken from the servlet container's jar resource sets and
 * from XCJdbcManager's load result.
 */
package jp.co.sysarex.apl.cmd.system;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import jp.co.sysarex.apl.cmd.XCJdbcManager;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.apl.common.utils.JarFileUtils;
import jp.co.sysarex.apl.common.utils.XCFileUtils;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.SessionBean;
import jp.co.sysarex.xc.webfw.ctrl.UploadFileBean;
import jp.co.sysarex.xc.webfw.ctrl.command.ActionCommand;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.CommandExecuteException;
import jp.co.sysarex.xc.webfw.exception.ValidateException;

import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.WebResourceSet;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.webresources.JarResourceSet;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

/**
 * Framework action command: doExecute does all the work and doValidate performs no checks.
 */
public class Sys2000View extends ActionCommand{

    /** クラス名 */
    private static String CLASSNAME = Sys2000View.class.getName();

    /* (非 Javadoc)
     * @see jp.co.sysarex.xc.webfw.ctrl.command.ActionCommand#doExecute(jp.co.sysarex.xc.webfw.ctrl.context.RequestContext, jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext, jp.co.sysarex.xc.webfw.ctrl.FormBean, jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager)
     */
    public ForwardMessage doExecute(RequestContext requestContext, ResponseContext responseContext,
            FormBean formBean, ForwardMessageManager forwardManager) throws CommandExecuteException {
        String METHODNAME = "doExecute";
        XCWebLog.info("START");

        Sys2000Bean inBean = (Sys2000Bean)formBean;
        // outBean is the same object as inBean, so flags, errors and the record list set below are
        // written into the submitted bean that is forwarded to the JSP.
        Sys2000Bean outBean = (Sys2000Bean)inBean;
        if(outBean == null) {
            outBean = new Sys2000Bean();
        }

        // On first arrival the return key is taken from the previous session key, so a later
        // "back" request carrying this bean still knows which stored session to return to.
        if(outBean.getReturnKey() == null) {
            outBean.setReturnKey(inBean.getPrevSessionKey());
        }

        // 前画面へ戻る
        XCAppManager appMng = XCAppManager.getInstance();
        // The stored bean's command is cleared before redirecting so the earlier screen does not
        // rerun its last action; if no session bean is found, processing falls through and this
        // screen is rendered instead.
        if(inBean.isCommandAction("back")) {
            SessionBean sessionBean = this.getSessionBean(inBean.getReturnKey());
            if(sessionBean != null) {
                sessionBean.inBean.clearCommandAction();
                ForwardMessage forward = forwardManager.getRedirectForwardMessage(sessionBean.action.path, sessionBean.inBean);
                XCWebLog.info("END");
                return forward;
            }
        }

        // jdbcドライバファイルの削除
        if(inBean.isCommandAction("delete")) {
            outBean.isDeleteCommand = true;
            try{
                // The driver directory comes from the app config and is created when missing, so
                // listFiles below lists a real directory.
                String strJdbcFilePath = appMng.getAppConfig("xciot.path.jdbcFile"); //Configファイルから取得
                File jdbcFilePath = new File(strJdbcFilePath);
                if(!jdbcFilePath.exists()) {
                    FileUtils.forceMkdir(jdbcFilePath);
                }
                File[] files = jdbcFilePath.listFiles();
                // isSuccess becomes true only when some file name's MD5 hex equals the posted
                // code; only the first match is deleted. Example: a row for "x.jar" carries
                // md5Hex("x.jar"), and posting that value as deleteFileCd deletes x.jar.
                outBean.isSuccess = false;
                for(int i = 0; i < files.length; i++) {
                    File file = files[i];
                    String fileCd = DigestUtils.md5Hex(file.getName());
                    if(fileCd.equals(inBean.getDeleteFileCd())) {
                        XCFileUtils.delete(null, file);
                        outBean.isSuccess = true;
                        break;
                    }
                }
                if(outBean.isSuccess == false) {
                    outBean.setErrorMsg("deleteFile", "ファイルを削除できませんでした。");
                }
            }catch(Exception ex) {
                // Exceptions here are only printed, so no error message is added for them.
                ex.printStackTrace();
            }
        }

        // jdbcドライバファイルの登録
        if(inBean.isCommandAction("save")) {
            outBean.isUpdateCommand = true;

            if(inBean.getJdbcFile() != null) {
                UploadFileBean uploadFile = inBean.getJdbcFile();
                try{
                    String strJdbcFilePath = appMng.getAppConfig("xciot.path.jdbcFile");
                    File jdbcFilePath = new File(strJdbcFilePath);
                    if(!jdbcFilePath.exists()) {
                        FileUtils.forceMkdir(jdbcFilePath);
                    }
                    String fileName = uploadFile.getUploadFileName();
                    // ディレクトリ部分を除いたファイル名のみ使用する
                    File jdbcFile = new File(jdbcFilePath, new File(fileName).getName());
                    // An existing file with the same name is never overwritten; the user must
                    // delete it first.
                    if(jdbcFile.exists()) {
                        outBean.setErrorMsg("jdbcFile", "同一名称のファイル[" + uploadFile.getUploadFileName() + "]が登録されています。削除してから登録してください。");
                    }else {
                        // The jar check and the later copy read the file at getFileName(), while
                        // the destination name comes from getUploadFileName().
                        if(!JarFileUtils.isJarFile(new File(uploadFile.getFileName()))) {
                            //登録ファイルはjarファイル以外のファイルなので、エラー
                            outBean.setErrorMsg("jdbcFile", "ファイル[" + uploadFile.getUploadFileName() + "]が登録できませんでした。ファイルが正しいかを確認してください。");

                        }else{
                            //xcpuluginファイルのチェック
                            boolean existPluginJson = false;
                            // A jar containing a top-level "xcplugin.json" entry is treated as a
                            // plugin and refused. If opening the jar throws, the error is only
                            // printed and existPluginJson stays false, so the file is still
                            // copied.
                            try(JarFile jarFile = new JarFile(new File(uploadFile.getFileName())) ){
                                JarFileUtils.XCPluginJar xcJarInfo = new JarFileUtils.XCPluginJar();
                                Enumeration<JarEntry> entries = jarFile.entries();
                                while(entries.hasMoreElements()) {
                                    JarEntry entry = entries.nextElement();
                                    String name = entry.getName();
                                    if("xcplugin.json".equals(name)) {
                                        existPluginJson = true;
                                        break;
                                    }
                                }
                            }catch(Exception e) {
                                e.printStackTrace();
                            }
                            if(!existPluginJson) {
                                FileUtils.copyFile(new File(uploadFile.getFileName()), jdbcFile);
                                outBean.isSuccess = true;
                            }else {
                                //プラグインファイルのエラー
                                outBean.setErrorMsg("jdbcFile", "プラグインファイル[" + uploadFile.getUploadFileName() + "]は登録できません。JDBCファイルを登録してください。");
                            }
                        }
                    }
                }catch(Exception ex) {
                    // Any failure in this block, including config lookup, directory creation or
                    // the copy, reports the same generic registration error.
                    ex.printStackTrace();
                    outBean.setErrorMsg("jdbcFile", "ファイル[" + uploadFile.getUploadFileName() + "]が登録できませんでした。ファイルが正しいかを確認してください。");
                }
            }
        }

        //Jdbcリスト
        LinkedHashMap<String, Sys2000Bean.Sys2000Record> recordMap = new LinkedHashMap<String, Sys2000Bean.Sys2000Record>();

        //アプリ設定からJdbcFilePathを取得する
        try{
            // Same config key and directory creation as the delete and save branches, so the
            // listing sees the directory those branches changed.
            String strJdbcFilePath = appMng.getAppConfig("xciot.path.jdbcFile"); //Configファイルから取得
            File jdbcFilePath = new File(strJdbcFilePath);
            if(!jdbcFilePath.exists()) {
                FileUtils.forceMkdir(jdbcFilePath);
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

            //Jdbcリストを取得する
            File[] files = jdbcFilePath.listFiles();
            for(int i = 0; i < files.length; i++) {
                File file = files[i];
                Sys2000Bean.Sys2000Record record = new Sys2000Bean.Sys2000Record();
                record.fileName = file.getName();
                // fileCd uses the same MD5-of-name scheme that the delete branch matches against.
                record.fileCd = DigestUtils.md5Hex(record.fileName);

                //jarファイル解析
                String[] driverList = null;
                // Parse failures are swallowed, leaving driverList null, which marks the row
                // abnormal with an unrecognised-driver class name.
                try {
                    driverList = JarFileUtils.getJdbcDriverNames(file);
                }catch(Exception e) {}

                // className joins driver names, each followed by "<br>" for HTML display. Example:
                // two drivers give "a.Driver<br>b.Driver<br>". An empty array leaves "" with
                // status "---".
                record.status = "---";
                record.className = "";
                if(driverList != null) {
                    for(String driverName : driverList) {
                        record.className = record.className + driverName + "<br>";
                    }
                }else {
                    record.status = "異常";
                    record.className += "認識できないドライバー<br>";
                }
                // isExists is set only for files found on disk; rows added later from the
                // container leave it unset.
                record.isExists = true;

                // An I/O error here aborts the whole listing through the outer catch, so
                // recordList keeps whatever it held before.
                BasicFileAttributes attr = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
                record.updateDate = sdf.format(attr.lastModifiedTime().toMillis());
                recordMap.put(file.getName(), record);
            }

            //ロードされたドライバ情報を取得する
            StandardContext standardContext = this.getStandardContext();
            // Without a StandardContext, the list shows only directory contents with their default
            // status.
            if(standardContext != null) {
                WebResourceRoot root = standardContext.getResources();
                WebResourceSet[] jars = root.getJarResources();
                XCJdbcManager jdbcMng = XCJdbcManager.getInstance();
                for(WebResourceSet jarSet : jars) {
                    if( jarSet instanceof JarResourceSet) {
                        JarResourceSet jar = (JarResourceSet)jarSet;
                        URL url = jar.getBaseUrl();
                        // Jar sets with nothing under /WEB-INF/classes are treated as resource
                        // jars and skipped; the others are matched to rows by file name.
                        Set<String> webAppPaths = jar.listWebAppPaths("/WEB-INF/classes");
                        if(webAppPaths.size() == 0) {
                            //ドライバではないのでリソースの管理とみなす
                        }else {
                            // The base URL is converted through a URI to a File only to obtain the
                            // name used as the map key.
                            URI uri = new URI(url.toString());
                            File file = new File(uri);
                            Sys2000Bean.Sys2000Record record = recordMap.get(file.getName());
                            if(record != null) {
                                record.status = jar.getState().toString();
                                // The final status depends on the jar state and the load result.
                                // An available jar that XCJdbcManager reports as loaded gets "実行中"
                                // and isExecute. An available jar that failed to load gets "異常". A
                                // jar that is not available gets "---".
                                if(jar.getState().isAvailable()) {
                                    //ドライバは登録済みの場合
                                    if(jdbcMng.isLoadSuccess(file.getName())) {
                                        record.isExecute = true;
                                        record.status = "実行中";
                                    }else {
                                        record.status = "異常";
                                    }
                                }else {
                                    //ドライバは停止中
                                    record.status = "---";
                                }
                            }else {
                                // A mounted jar missing from the directory is added only if it
                                // yields driver names. Its status is "実行中" if the jar is available
                                // and "異常" if not, without consulting XCJdbcManager.
                                String[] driverList = JarFileUtils.getJdbcDriverNames(file);
                                if(driverList != null && driverList.length != 0) {
                                    //なぜかリストに無いが、実際はロード済み・ロードエラー
                                    record = new Sys2000Bean.Sys2000Record();
                                    record.fileName = file.getName();
                                    record.fileCd = DigestUtils.md5Hex(record.fileName);
                                    if(jar.getState().isAvailable()) {
                                        //ドライバは登録済みの場合
                                        record.isExecute = true;
                                        record.status = "実行中";
                                    }else {
                                        record.status = "異常";
                                    }
                                    record.className = "";
                                    for(String driverName : driverList) {
                                        record.className = record.className + driverName + "<br>";
                                    }
                                    BasicFileAttributes attr = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
                                    record.updateDate = sdf.format(attr.lastModifiedTime().toMillis());
                                    recordMap.put(file.getName(), record);
                                }else {
                                    //ドライバファイルでないので管理外
                                }
                            }
                        }
                    }else {
                        //ドライバファイルでないので管理外
                    }
                }
            }

            // LinkedHashMap keeps insertion order: directory rows come first, followed by rows
            // added from the container.
            ArrayList<Sys2000Bean.Sys2000Record> array = new ArrayList<Sys2000Bean.Sys2000Record>();
            for(String key : recordMap.keySet()) {
                array.add(recordMap.get(key));
            }
            outBean.recordList = array.toArray(new Sys2000Bean.Sys2000Record[0]);

        }catch(Exception ex) {
            // Any exception is only printed; the forward below still happens with whatever
            // recordList holds.
            ex.printStackTrace();
        }

        // Every non-back path, and a back request with no stored session, ends by rendering the
        // "sys2000" JSP with outBean.
        ForwardMessage forward = forwardManager.getJspForwardMessage("sys2000", outBean);
        XCWebLog.info("END");
        return forward;
    }

    /* (非 Javadoc)
     * @see jp.co.sysarex.xc.webfw.ctrl.command.ActionCommand#doValidate(jp.co.sysarex.xc.webfw.ctrl.context.RequestContext, jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext, jp.co.sysarex.xc.webfw.ctrl.FormBean, jp.co.sysarex.xc.webfw.ctrl.ErrorMap, jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager)
     */
    public ForwardMessage doValidate(RequestContext requestContext, ResponseContext responseContext,
            FormBean formBean, ErrorMap errorMap, ForwardMessageManager forwardManager) throws ValidateException {
        String METHODNAME = "doValidate";
        XCWebLog.info("START");
        // No validation is performed; the returned forward is always null.
        ForwardMessage forward = null;
        XCWebLog.info("END");
        return forward;
    }
}
