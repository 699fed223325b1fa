/*
 * Base class for request commands run by ActionCommandProcessor. The processor creates a new
 * instance per use, calls init with the session id and setStandardContext, then calls doValidate.
 * It calls doExecute only when doValidate returns null, and the returned ForwardMessage picks the
 * next view or command. The protected helpers give subclasses message properties, formatted
 * messages and session data stored as files under the configured session path.
 */
package jp.co.sysarex.xc.webfw.ctrl.command;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.SessionBean;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.exception.CommandExecuteException;
import jp.co.sysarex.xc.webfw.exception.ValidateException;
import jp.co.sysarex.xc.webfw.log.XCWebFwLog;
import jp.co.sysarex.xc.webfw.util.FileUtil;
import jp.co.sysarex.xc.webfw.util.ObjectUtil;
import jp.co.sysarex.xc.webfw.util.ViewUtil;

import org.apache.catalina.core.StandardContext;

/**
 * コマンド実行の抽象クラス<br>
 */
abstract public class ActionCommand {
	/**
	 * クラス名
	 */
	public String className = ActionCommand.class.getName();
	
	/**
	 * セッションID
	 */
	private String sessionId = null;
	
	/**
	 * スタンダードコンテキスト<br>
	 */
	private StandardContext standardContext = null;
	
	/**
	 * 初期化<br>
	 * @param sessionId
	 * セッションID<br>
	 */
	protected void init(String sessionId){
		// Set by the processor before validation. It is an empty string when the request has no
		// session, which getSessionBean still accepts because it only checks for null.
		this.sessionId = sessionId;
	}
	
	/**
	 * バリデータの実装
	 * @param requestContext
	 * リクエスト情報<br>
	 * @param responseContext
	 * レスポンス情報<br>
	 * @param form
	 * アクションフォーム<br>
	 * @param errorMap
	 * エラーメッセージ<br>
	 * @param messageManager
	 * 画面遷移先を指定<br>
	 * @return ForwardMessage
	 * @throws ValidateException
	 */
	abstract public ForwardMessage doValidate(
			RequestContext requestContext,
			ResponseContext responseContext,
			FormBean form,
			ErrorMap errorMap,
			ForwardMessageManager messageManager
			) throws ValidateException;
	
	/**
	 * 実行
	 * @param requestContext
	 * リクエスト情報<br>
	 * @param responseContext
	 * レスポンス情報<br>
	 * @param form
	 * アクションフォーム<br>
	 * @param messageManager
	 * 画面遷移先を指定<br>
	 * @return ForwardMessage
	 * @throws CommandExecuteException 
	 */
	abstract public ForwardMessage doExecute(
			RequestContext requestContext,
			ResponseContext responseContext,
			FormBean form,
			ForwardMessageManager messageManager
			) throws CommandExecuteException;
	
	/**
	 * Set by the processor right after init, so it is still null inside constructors.
	 */
	public void setStandardContext(StandardContext standardContext){
		this.standardContext = standardContext;
	}
	
	public StandardContext getStandardContext(){
		return this.standardContext;
	}
	
	/**
	 * メッセージリソースファイルの読み込み<br>
	 * 継承したAction先でメッセージリソースファイルを読み込む<br>
	 * <ol>
	 * <li>コマンドクラスを直下に下記ファイルを配置<br>
	 * 　[コマンドクラス名]_ja.properties<br></li>
	 * <li>コマンドクラス内で下記メソッドを実装<br>
	 * 　String propName =  this.getClass().getSimpleName() + "_ja.properties";<br>
	 * 　return getMessageConfig(propName);<br>
	 * </ol>
	 * 
	 * @param propName
	 * プロパティファイル名<br>
	 * @return Properties
	 * プロパティオブジェクト<br>
	 */
	protected Properties getMessageConfig(String propName){
		// Resolved relative to the runtime subclass's package, since getClass() returns the
		// subclass. When the file is missing, the stream is null, load throws, and an empty
		// Properties is returned after logging.
		InputStream stream = getClass().getResourceAsStream( propName );
		Properties prop = new Properties();
		try{
			prop.load(stream);
		}catch(Exception e){
			XCWebFwLog.error(e);
		}
		return prop;
	}
	
	protected String MSG(String key,Object ...args) {
		// Delegates to ViewUtil.getMessage with the key and the format arguments.
		return ViewUtil.getMessage(key,args);
	}
	
	/**
	 * セッション情報を取得<br>
	 * @param sessionKey
	 * セッションキー<br>
	 * @return SessionBean
	 * セッション情報を継承したオブジェクト<br>
	 */
	protected SessionBean getSessionBean(String sessionKey){
		SessionBean result = null;
		XCAppManager appMng = XCAppManager.getInstance();
		String sessionPath = appMng.getAppConfig("webfw.path.session");
		try{
			// sessionKey must be a bare file name: equal to its own File name, so it has no
			// directory part, and free of "..". For example, "cart" is read from
			// sessionPath/sessionId/cart, while "x/cart" gives null.
			if(sessionPath != null && sessionId != null && sessionKey != null
					&& sessionKey.equals(new File(sessionKey).getName()) && !sessionKey.contains("..")){
				String fileName = FileUtil.pathAppend(sessionPath, sessionId, sessionKey);
				File file = new File(fileName);
				if(file.exists()){
					// Any read error is logged and null returned; an object that is not a
					// SessionBean also gives null.
					Object obj = ObjectUtil.readObject(file);
					if(obj instanceof SessionBean){
						result = (SessionBean)obj;
					}
				}
			}
		}catch (Exception ex){
			XCWebFwLog.error(ex);
		}
		return result;
	}
}
