/*
 * Runs the first-time setup screen. If a connection config already exists, it redirects to the
 * login page. On a "save" action it checks that the two password entries match and are at least 8
 * characters, and that a keyword was entered. It then writes a new config holding a random UUID
 * and hashes of the password and keyword. Next it copies the bundled plugin and JDBC files into
 * configured directories, reloads the web context and redirects to the root. A validation error or
 * a failed save shows the sup1000 page again with the bean's messages.
 */
package jp.co.sysarex.apl.cmd.setup;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.UUID;

import jp.co.sysarex.apl.cmd.XCConnectConfig;
import jp.co.sysarex.apl.cmd.XCConnectManager;
import jp.co.sysarex.apl.cmd.XCWebContextManager;
import jp.co.sysarex.apl.cmd.login.Lin1000Bean;
import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.apl.common.utils.CryptoUtils;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.command.ActionCommand;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.CommandExecuteException;
import jp.co.sysarex.xc.webfw.exception.ValidateException;

import org.apache.commons.io.FileUtils;

public class Sup1000View extends ActionCommand {
	private static String CLASSNAME = Sup1000View.class.getName();

	@Override
	public ForwardMessage doExecute(RequestContext requestContext,ResponseContext responseContext,FormBean formBean,ForwardMessageManager forwardManager) throws CommandExecuteException {
		final String METHODNAME = "doExecute";
		XCWebLog.info("START");

		Sup1000Bean inBean = (Sup1000Bean)formBean;
		Sup1000Bean outBean = inBean;
		if(outBean == null){
			outBean = new Sup1000Bean();
		}

		//マネージャ
		XCAppManager appMng = XCAppManager.getInstance();
		XCConnectManager xccMng = XCConnectManager.getInstance();
		
		// A non-null config marks setup as done, so both display and save requests skip the form;
		// this runs before any input is read.
		if(xccMng.readConfig() != null){
			//すでにセットアップ済
			ForwardMessage forward = forwardManager.getRedirectForwardMessage("/app/login/",new Lin1000Bean());
			XCWebLog.info("END");
			return forward;
		}
		
		// Only the "save" command validates and writes; any other request just shows the form.
		if(inBean.isCommandAction("save")){
			String pass1 = inBean.getPass1();
			String pass2 = inBean.getPass2();
			String keyword = inBean.getKeyword();
			boolean isError = false;
			
			// A null or mismatched pair sets only the pass2 error, and the length check runs only
			// on a matching pair: "abc12345" twice passes, while "abc1234" twice sets the pass1
			// error.
			if(pass1 != null && pass2 != null && pass1.equals(pass2)){
				if(pass1.length() < 8){
					outBean.setErrorMsg("pass1", "パスワードは8文字以上で入力をしてください。");
					isError = true;
				}
			}else{
				outBean.setErrorMsg("pass2", "パスワードが不一致です。");
				isError = true;
			}
			
			// Each check sets its own flag instead of returning, so all errors are shown together.
			if(keyword == null || keyword.length() == 0){
				outBean.setErrorMsg("keyword", "キーワードは必須です。");
				isError = true;
			}
			
			
			
			if(!isError){
				try{
					//コンフィグ
					XCConnectConfig config = new XCConnectConfig();
					config.setApplicationUId(UUID.randomUUID().toString());
					config.setPwdHash(CryptoUtils.hashPassword(pass1));
					config.setKeyword(CryptoUtils.hashPassword(keyword));
					// The config is written before any file copy, so if a later copy throws, the
					// next request can find the config and redirect to login.
					xccMng.writeConfig(config);

					//プラグイン読み込み
					String strSetupPlugins = appMng.getAbsolutePath("/WEB-INF/setupPlugins");
					String strPluginFile = appMng.getAppConfig("xciot.path.pluginFile");
					File setupPlugins = new File(strSetupPlugins);
					File pluginFile = new File(strPluginFile);
					// forceMkdir also creates missing parents, so the configured path is used as a
					// directory.
					if(!pluginFile.exists()){
						FileUtils.forceMkdir(pluginFile);
					}
					if(setupPlugins.exists()){
						// Only regular files at the top level are copied, and a file of the same
						// name in the target is overwritten.
						for(File file: setupPlugins.listFiles()){
							if(file.exists() && file.isFile()){
								File destFile = new File(pluginFile, file.getName());
								FileUtils.copyFile(file, destFile);
								
								//更新日付を設定
								try{
									// copyFile keeps the source's modified time by default, so the
									// copy is stamped with the current time here; if stamping
									// fails, the copy still stays.
									FileTime fileTime = FileTime.from(Instant.now());
									Path p = Paths.get(destFile.getAbsolutePath());
									Files.setLastModifiedTime(p, fileTime);
								}catch(Exception e){
									
								}
							}
						}
					}
					
					//JDBC読み込み
					String strSetupJdbc = appMng.getAbsolutePath("/WEB-INF/setupJdbc");
					String strJdbcFilePath = appMng.getAppConfig("xciot.path.jdbcFile");
					File setupJDBC = new File(strSetupJdbc);
					File jdbcFile = new File(strJdbcFilePath);
					// Same steps as the plugin copy, for the JDBC files.
					if(!jdbcFile.exists()){
						FileUtils.forceMkdir(jdbcFile);
					}
					if(setupJDBC.exists()){
						for(File file: setupJDBC.listFiles()){
							if(file.exists() && file.isFile()){
								File destFile = new File(jdbcFile, file.getName());
								FileUtils.copyFile(file, destFile);
								
								//更新日付を設定
								try{
									FileTime fileTime = FileTime.from(Instant.now());
									Path p = Paths.get(destFile.getAbsolutePath());
									Files.setLastModifiedTime(p, fileTime);
								}catch(Exception e){
									
								}
							}
						}
					}
					
					//ここで再起動
					ForwardMessage forward = forwardManager.getRedirectForwardMessage("/",null);
					XCWebContextManager webMng = XCWebContextManager.getInstance();
					// The reload runs only after the config and all copies are in place.
					webMng.reload();
					
					XCWebLog.info("END");
					return forward;
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}

		
		// Reached on non-save requests, on validation errors and on failed saves.
		ForwardMessage forward = forwardManager.getJspForwardMessage("sup1000",outBean);
		XCWebLog.info("END");

		return forward;
	}

	/**
	 * Does no checks and always returns null.
	 */
	@Override
	public ForwardMessage doValidate(RequestContext requestContext,ResponseContext responseContext,FormBean formBean,ErrorMap errorMap,ForwardMessageManager forwardManager) throws ValidateException {
		final String METHODNAME = "doValidate";
		XCWebLog.info("START");

		ForwardMessage forward = null;

		XCWebLog.info("END");

		return forward;
	}
}
