/*
 * Runs one request through its filters and commands. doExecuteCommand loops: the action's filters
 * run in order, and the first one that returns a ForwardMessage takes the place of the command.
 * Otherwise the current command is validated and executed, under a named lock when its info asks
 * for one. A ViewForwardMessage ends the loop, a CommandForwardMessage switches to the next
 * command and form and loops again, and a null result from a command ends the loop with null.
 * Every step is recorded on the ActionTaskBean, and the single shared instance makes new command
 * and filter objects each time.
 */
package jp.co.sysarex.xc.webfw.ctrl.command;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import jp.co.sysarex.xc.webfw.ctrl.ActionInfo;
import jp.co.sysarex.xc.webfw.ctrl.ActionManager;
import jp.co.sysarex.xc.webfw.ctrl.ActionTaskBean;
import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.filter.ActionFilter;
import jp.co.sysarex.xc.webfw.ctrl.filter.ActionFilterInfo;
import jp.co.sysarex.xc.webfw.ctrl.forward.CommandForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessageManager;
import jp.co.sysarex.xc.webfw.ctrl.forward.ViewForwardMessage;
import jp.co.sysarex.xc.webfw.exception.CommandExecuteException;
import jp.co.sysarex.xc.webfw.log.XCWebFwLog;

import org.apache.catalina.core.StandardContext;

/**
 * コマンドプロセッサ<br>
 */
public class ActionCommandProcessor {
	
	private static String CLASSNAME = ActionCommandProcessor.class.getName();
	
	/**
	 * 内部インスタンス
	 */
	private static ActionCommandProcessor instance = new ActionCommandProcessor();
	
	/**
	 * コンストラクタ
	 */
	private ActionCommandProcessor() {}
	
	/**
	 * インスタンスの取得<br>
	 * @return ActionCommandProcessor
	 * インスタンス<br>
	 */
	public static ActionCommandProcessor getInstance() {
		return instance;
	}
	
	/**
	 * 指定されたActionCommandInfoに応じたActionCommandを実行<br>
	 * 
	 * @param taskBean
	 * 処理状況の記録先<br>
	 * @param actionInfo
	 * アクション情報<br>
	 * @param commandInfo
	 * 実行するアクションコマンド<br>
	 * @param requestContext
	 * リクエスト情報<br>
	 * @param responseContext
	 * レスポンス情報<br>
	 * @param standardContext
	 * スタンダードコンテキスト<br>
	 * @return ForwardMessage 画面遷移先
	 * @throws CommandExecuteException
	 */
	public ForwardMessage doExecuteCommand(
			ActionTaskBean taskBean,
			ActionInfo actionInfo,
			ActionCommandInfo commandInfo,
			RequestContext requestContext,
			ResponseContext responseContext,
			StandardContext standardContext
			) throws CommandExecuteException {
		String METHODNAME = "doExecuteCommand";
		XCWebFwLog.log(CLASSNAME, METHODNAME, "start");
		ForwardMessage forwardMessage = null;
		ForwardMessageManager forwardManager = new ForwardMessageManager();
		ActionCommand command = createActionCommand(commandInfo);
		FormBean formBean = requestContext.getRequestBean();
		ActionManager actMng = ActionManager.getInstance();
		try{
			// Paired with addProcessEnd in the outer finally, which runs even when an exception is
			// thrown.
			taskBean.addProcessStart();
			
			forwardManager.setActionInfo(actionInfo);
			forwardManager.setCommandInfo(commandInfo);
			while(true) {
				// Reset on each pass so the previous command's forward is not mistaken for a
				// filter result.
				forwardMessage = null;
				//フィルタ処理(フィルタが遷移先を返した場合はコマンドを実行しない)
				for(int i=0;i < actionInfo.getFilterNum(); i++){
					ActionFilterInfo filterInfo = actionInfo.getFilter(i);
					ActionFilter actionFilter = createActionFilter(filterInfo);
					forwardMessage = actionFilter.doExecute(
							requestContext,
							responseContext,
							formBean,
							forwardManager
							);
					// A filter's forward skips the command entirely and is then handled below like
					// a command's result.
					if(forwardMessage != null){
						XCWebFwLog.log(CLASSNAME, METHODNAME, "フィルタ移動検知");
						break;
					}
				}
				//フィルタでフォームの移動が行われなかった場合。
				if(forwardMessage == null){
					XCWebFwLog.log(CLASSNAME, METHODNAME, "* ▼ コマンド実行開始 ****************************************");
					//★★★ 排他制御の実装 ★★★
					if(commandInfo.isSyncProcess){
						XCWebFwLog.log(CLASSNAME, METHODNAME, "* 排他制御開始:[" + commandInfo.syncName + "]");
						// Taken before the inner try and released in its finally, so the lock is
						// freed even when validation or execution throws.
						actMng.commandLock(commandInfo.syncName);
					}
					try{
						taskBean.addCommandStart();
						taskBean.addActionCommand(command);
						taskBean.addFormBean(formBean);
						ErrorMap errorMap = null;
						if(formBean != null){
							errorMap = formBean.getErrorMap();
						}
						// Stays empty when there is no request or no session. When isSession is
						// true, getSession() on the request creates a session if none exists yet.
						String sessionId = "";
						if(requestContext != null){
							HttpServletRequest req = requestContext.getRequest();
							if(req != null){
								if(requestContext.isSession()){
									HttpSession session = req.getSession();
									if(session != null){
										sessionId = session.getId();
									}
								}
							}
						}
						// createActionCommand returns null when instantiation fails, so this call
						// then throws inside the try and surfaces as a CommandExecuteException.
						command.init(sessionId);
						command.setStandardContext(standardContext);
						if(formBean != null){
							// Done before validation, for every command in the chain.
							formBean.updateDate();
						}
						// A non-null result from doValidate becomes the forward, and doExecute is
						// skipped.
						forwardMessage = command.doValidate(
								requestContext, responseContext, formBean, errorMap, forwardManager
								);
						if(forwardMessage == null){
							forwardMessage = command.doExecute(
									requestContext,
									responseContext,
									formBean,
									forwardManager
									);
						}else{
							XCWebFwLog.log(CLASSNAME, METHODNAME, "validate error");
						}
					}catch(Exception ex){
						// The command failure is recorded and wrapped; the outer catch then
						// records it as a process failure and wraps it once more.
						taskBean.addCommandException(ex);
						throw new CommandExecuteException(ex);
					}finally{
						taskBean.addCommandEnd(forwardMessage);
						if(commandInfo.isSyncProcess){
							XCWebFwLog.log(CLASSNAME, METHODNAME, "* 排他制御終了:[" + commandInfo.syncName + "]");
							actMng.commandUnLock(commandInfo.syncName);
						}
					}
					// Checked only after a command ran; a null here ends the loop and the method
					// returns null.
					if(forwardMessage == null){
						//コマンドが遷移先を返さなかった場合はループを終了する。
						break;
					}
					XCWebFwLog.log(CLASSNAME, METHODNAME, "* ▲ コマンド実行完了 ****************************************");
				}
				if(forwardMessage instanceof ViewForwardMessage){
					//画面遷移の場合は、ループから抜けてJSPへ遷移する。
					break;
				}
				if(forwardMessage instanceof CommandForwardMessage){
					//別のコマンドに遷移する。
					CommandForwardMessage cmdMsg = (CommandForwardMessage)forwardMessage;
					// The next pass runs the filters again with the original actionInfo, then this
					// command with the form carried by the message. For example, A returns a
					// CommandForwardMessage for B and B returns a ViewForwardMessage, so the
					// method returns B's message.
					ActionCommandInfo nextCommandInfo = cmdMsg.getCommandInfo();
					commandInfo = nextCommandInfo;
					command = createActionCommand(nextCommandInfo);
					formBean = forwardMessage.getFormBean();
				}
			}
		}catch(Exception e){
			taskBean.addProcessException(e);
			XCWebFwLog.error(e);
			throw new CommandExecuteException(e);
		}finally{
			taskBean.addProcessEnd(forwardMessage);
		}
		
		XCWebFwLog.log(CLASSNAME,METHODNAME,"end");
		return forwardMessage;
	}
	
	/**
	 * コマンドを生成
	 * @param commandInfo
	 * コマンド情報<br>
	 * @return ActionCommand
	 * コマンドクラス<br>
	 */
	public ActionCommand createActionCommand(ActionCommandInfo commandInfo) {
		// On InstantiationException or IllegalAccessException, the error is logged and null is
		// returned.
		Class<?> commandClass = commandInfo.commandClass;
		ActionCommand actionCommand = null;
		try {
			actionCommand = (ActionCommand)commandClass.newInstance();
		} catch (InstantiationException e) {
			XCWebFwLog.error(e);
		} catch (IllegalAccessException e) {
			XCWebFwLog.error(e);
		}
		return actionCommand;
	}
	
	/**
	 * フィルタを生成<br>
	 * @param filterInfo
	 * フィルタ情報<br>
	 * @return ActionFilter
	 * フィルタクラス<br>
	 */
	public ActionFilter createActionFilter(ActionFilterInfo filterInfo) {
		// Works like createActionCommand; a null filter then fails when its doExecute is called,
		// and that failure is wrapped by the outer catch.
		Class<?> filterClass = filterInfo.filterClass;
		ActionFilter actionFilter = null;
		try {
			actionFilter = (ActionFilter)filterClass.newInstance();
		} catch (InstantiationException e) {
			XCWebFwLog.error(e);
		} catch (IllegalAccessException e) {
			XCWebFwLog.error(e);
		}
		return actionFilter;
	}
}
