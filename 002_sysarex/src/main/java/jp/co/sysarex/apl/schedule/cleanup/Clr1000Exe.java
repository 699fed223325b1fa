/*
 * Scheduled cleanup pass that removes old files from folders named in the application
 * configuration. doExecute runs its steps in a fixed order, each inside its own try/catch, so an
 * exception in one step is logged through DBGLog and the next step still runs. Most steps read a
 * path setting and call deleteFile with a retention of 3 or 7 days. One step removes forward
 * transaction entries whose config or data codes are no longer configured. One step keeps only the
 * two newest day folders of stock data. The last step uses a retention read from the data-save
 * settings.
 */
package jp.co.sysarex.apl.schedule.cleanup;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

import jp.co.sysarex.apl.cmd.XCConnectConfig;
import jp.co.sysarex.apl.cmd.XCConnectManager;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.common.util.FileUtil;
import jp.co.sysarex.config.forward.ForwardConfig;
import jp.co.sysarex.config.forward.ForwardManager;
import jp.co.sysarex.xc.webfw.ctrl.command.ScheduleCommand;
import jp.co.sysarex.xc.webfw.exception.CommandExecuteException;
import jp.co.sysarex.xc.webfw.util.DBGLog;

public class Clr1000Exe extends ScheduleCommand {

    ////////////////////////////////////////////
    // TEST
    
    public static void main(String[] args) throws Exception {
        // Runs one pass directly, outside any scheduler; key is null, so the start log reads
        // START:null.
        Clr1000Exe exe = new Clr1000Exe();
        exe.doExecute(null);
    }
    
    ////////////////////////////////////////////
    // METHOD
    public void doExecute(String key) throws CommandExecuteException {
        DBGLog.info("START:" + key);
        XCAppManager appMng = XCAppManager.getInstance();
        
        // セッションファイルのクリーンナップ
        try {
            String sessionPath = appMng.getAppConfig("webfw.path.session");
            // If the setting yields null, deleteFile returns at once and this step removes
            // nothing.
            deleteFile(sessionPath, 3);
        } catch (Exception ex) {
            DBGLog.error(ex);
        }
        
        // アップロード一時ファイルのクリーンナップ
        try {
            String uploadPath = appMng.getAppConfig("webfw.upload.temp");
            deleteFile(uploadPath, 3);
        } catch (Exception ex) {
            DBGLog.error(ex);
        }
        
        // デバイス接続エラーログのクリーンナップ
        try {
            String errorLogPath = appMng.getAppConfig("xciot.path.error.device");
            deleteFile(errorLogPath, 3);
        } catch (Exception ex) {
            DBGLog.error(ex);
        }
        
        // データ転送エラーログのクリーンナップ
        try {
            String errorLogPath = appMng.getAppConfig("xciot.path.error.forward");
            deleteFile(errorLogPath, 3);
        } catch (Exception ex) {
            DBGLog.error(ex);
        }
        
        // システムエラーログのクリーンナップ
        try {
            String errorLogPath = appMng.getAppConfig("xciot.path.error.system");
            deleteFile(errorLogPath, 3);
        } catch (Exception ex) {
            DBGLog.error(ex);
        }
        
        // Webアクセスエラーログのクリーンナップ
        try {
            String errorLogPath = appMng.getAppConfig("webfw.path.error");
            deleteFile(errorLogPath, 3);
        } catch (Exception ex) {
            DBGLog.error(ex);
        }
        
        // システムログのクリーンナップ
        try {
            String logPath = appMng.getAppConfig("logging.log4j2.path");
            // System logs are kept seven days, against three for the session, upload and error
            // folders above.
            deleteFile(logPath, 7);
        } catch (Exception ex) {
            DBGLog.error(ex);
        }
        
        // 設定に存在しない転送データのトランザクションファイルのクリーンナップ
        try {
            ForwardManager frdMng = ForwardManager.getInstance();
            // 設定コードごとの設定一覧を作成
            HashMap<String, ForwardConfig> checkMap = new HashMap<String, ForwardConfig>();
            ForwardConfig[] configList = frdMng.getForwardConfigList();
            // Maps each config code to its config; if two configs share a code, the later one in
            // the list wins.
            for(ForwardConfig config :configList) {
                String configUCd = config.getConfigUCd();
                checkMap.put(configUCd, config);
            }
            // Each entry under the transaction root is named by a config code and each entry below
            // it by a data code; both names are checked against the current configuration.
            File rootFolder = frdMng.getTrxFolderRoot();
            if(rootFolder != null) {
                File[] files = rootFolder.listFiles();
                for(File configTrxFld:files) {
                    String configUCd = configTrxFld.getName();
                    ForwardConfig config = checkMap.get(configUCd);
                    if(config != null) {
                        // 存在を確認してデータ側も確認
                        File[] files1 = configTrxFld.listFiles();
                        for(File dataTrxFld:files1) {
                            String dataUCd = dataTrxFld.getName();
                            // A data entry whose code this config no longer defines is removed
                            // through removeTrxFile with both codes; an unknown config code has
                            // its whole entry removed in the else branch.
                            if(config.getForwardDataConfig(dataUCd) == null) {
                                frdMng.removeTrxFile(configUCd, dataUCd);
                            }
                        }
                    }else {
                        frdMng.removeTrxFile(configUCd);
                    }
                }
            }
        } catch (Exception ex) {
            DBGLog.error(ex);
        }
        
        // 未送信データのクリーンナップ
        try {
            String databaseTrx = appMng.getAppConfig("xciot.path.database.stock");
            File dir = new File(databaseTrx);
            if(dir != null) {
                File[] files = dir.listFiles();
                if(files != null) {
                    // The day folders are named by day number, so sorting by name puts the two
                    // newest last. With 5 entries, indices 0 to 2 are deleted. With two or fewer
                    // entries, nothing is deleted.
                    Arrays.sort(files);
                    for(int ii =0; ii<files.length -2;ii++) {
                        File file = files[ii];
                        // 一覧の最後の二つのファイルは削除せずに残す
                        FileUtil.delete(file);
                    }
                }
            }
        } catch (Exception ex) {
            DBGLog.error(ex);
        }
        
        // 送信設定 エクスポートファイルのクリーンナップ
        try {
            String logPath = appMng.getAppConfig("xciot.path.setting.export.trx");
            deleteFile(logPath, 3);
        } catch (Exception ex) {
            DBGLog.error(ex);
        }
        
        // 送信設定 エクスポートエラーファイルのクリーンナップ
        try {
            String logPath = appMng.getAppConfig("xciot.path.setting.export.error");
            deleteFile(logPath, 7);
        } catch (Exception ex) {
            DBGLog.error(ex);
        }
        
        // 送信設定 インポートファイルのクリーンナップ
        try {
            String logPath = appMng.getAppConfig("xciot.path.setting.import.trx");
            deleteFile(logPath, 3);
        } catch (Exception ex) {
            DBGLog.error(ex);
        }
        
        // 送信設定 インポートエラーファイルのクリーンナップ
        try {
            String logPath = appMng.getAppConfig("xciot.path.setting.import.error");
            deleteFile(logPath, 7);
        } catch (Exception ex) {
            DBGLog.error(ex);
        }
        
        // 保存エラー エクスポートファイルのクリーンナップ
        try {
            String logPath = appMng.getAppConfig("xciot.path.setting.saveerror.export.trx");
            deleteFile(logPath, 7);
        } catch (Exception ex) {
            DBGLog.error(ex);
        }
        
        // データ保存エラーログのクリーンナップ
        try {
            XCConnectManager xccMng = XCConnectManager.getInstance();
            XCConnectConfig config = xccMng.readDataSaveConfig();
            if(config != null) {
                String saveErrorKeepType = config.getSaveErrorKeepType();
                // Saved-data error logs are cleaned only when the keep type is exactly "1". The
                // keep days arrive as text, so a non-numeric value makes parseInt throw
                // NumberFormatException; the catch logs it and nothing is deleted.
                if(saveErrorKeepType != null && "1".equals(saveErrorKeepType)) {
                    String logPath = appMng.getAppConfig("xciot.path.error.database.trx");
                    deleteFile(logPath, Integer.parseInt(config.getSaveErrorKeepDays()));
                }
            }
        } catch (Exception ex) {
            DBGLog.error(ex);
        }
        
        DBGLog.info("END");
    }
    
    /*
     * ファイル削除
     */
    public void deleteFile(String path, int dayAgo) {
        // Walks path recursively, deletes each file last modified more than dayAgo days before
        // now, then deletes each subfolder left empty; the folder at path itself is never deleted.
        // Example: with dayAgo 3 and the clock at 12:00 on the 10th, the cutoff is 12:00 on the
        // 7th, so a file changed at 11:00 on the 7th is deleted and one changed at 13:00 stays.
        try {
            if(path == null)return;
            File sessionDir = new File(path);
            if(sessionDir == null)return;
            File[] sessionFiles = sessionDir.listFiles();
            // listFiles returns null when path is not a directory or cannot be read, which ends
            // this call quietly.
            if(sessionFiles == null)return;
            for(int ii =0; ii<sessionFiles.length;ii++) {
                File sessionFile = sessionFiles[ii];
                if(sessionFile == null)continue;
                if(sessionFile.isDirectory()) {
                    // 再帰:ディレクトリであれば中を検索
                    deleteFile(sessionFile.getPath(), dayAgo);
                    // Checked after the recursion, so a folder emptied by it goes in the same
                    // pass; a folder that was already empty is removed too.
                    if(sessionFile != null && sessionFile.list().length == 0) {
                        // 中身が無ければ自分自身も削除
                        sessionFile.delete();
                    }
                }else if(sessionFile.isFile()) {
                    // ファイルであれば更新日時のチェック
                    Calendar cal = Calendar.getInstance();
                    // The cutoff is recomputed from the current time for each file; with dayAgo 0,
                    // every file modified before that moment is deleted.
                    cal.add(Calendar.DATE, (-1*dayAgo)); // dayAgo日前
                    if(sessionFile != null && sessionFile.lastModified() < cal.getTimeInMillis()) {
                        sessionFile.delete();
                    }
                }
            }
        }catch(Exception ex) {
            // An exception here stops the walk of this folder level only; a recursive caller
            // carries on with its own remaining entries.
            DBGLog.error(ex);
        }
    }
}
