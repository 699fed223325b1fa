/*
 * Records a time-ordered list of events for one request task: task, request, process and command
 * phases, data objects and log lines. Each event is stamped with the task code and the time it was
 * added. The protected constructor seeds the list with a task-start event, and each add method
 * appends in call order, so the log shows the calls in sequence. writeLog resolves a base
 * directory from the app config, makes a subdirectory named by the task code and appends each
 * event's text to process.log there. release drops every event's references and then empties the
 * list, so a writeLog after it writes nothing.
 */
package jp.co.sysarex.xc.webfw.ctrl;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.xc.webfw.ctrl.command.ActionCommand;
import jp.co.sysarex.xc.webfw.ctrl.command.ActionCommandInfo;
import jp.co.sysarex.xc.webfw.ctrl.context.RequestContext;
import jp.co.sysarex.xc.webfw.ctrl.context.ResponseContext;
import jp.co.sysarex.xc.webfw.ctrl.forward.ForwardMessage;
import jp.co.sysarex.xc.webfw.log.XCWebFwLog;
import jp.co.sysarex.xc.webfw.util.FileUtil;

/**
 * リクエストのタスクがイベントの履歴を保持するためのクラスになります.
 *
 */
public class ActionTaskBean implements Serializable {
	/**
	 *  基本シリアル
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * イベントのタイプに関する列挙要素の定義になります.
	 *
	 *
	 */
	public static enum EnumActionEventType {
		/**
		 * NONE(時間)
		 */
		TYPE_NONE,
		/**
		 * データ(時間,データ)
		 */
		TYPE_DATA,
		/**
		 * ログ(時間,ログ)
		 */
		TYPE_LOG,
		/**
		 * タスクの開始(時間,task番号の採番)
		 */
		TYPE_TASK_START,
		/**
		 * タスクの異常発生(時間,例外)
		 */
		TYPE_TASK_EXCEPTION,
		/**
		 * タスクの終了(時間)
		 */
		TYPE_TASK_END,
		/**
		 * リクエストの開始(時間,リクエスト)
		 */
		TYPE_REQUEST_START,
		/**
		 * リクエストの異常発生(時間,例外)
		 */
		TYPE_REQUEST_EXCEPTION,
		/**
		 * リクエストの終了(時間,リクエスト)
		 */
		TYPE_REQUEST_END,
		/**
		 * リクエストのパース開始(時間)
		 */
		TYPE_REQUEST_PARSE_START,
		/**
		 * リクエストのパースの異常発生(時間)
		 */
		TYPE_REQUEST_PARSE_EXCEPTION,
		/**
		 * リクエストのパースの終了(時間)
		 */
		TYPE_REQUEST_PARSE_END,
		/**
		 * アクションのプロセス開始(時間)
		 */
		TYPE_PROCESS_START,
		/**
		 * アクションのプロセスでの異常発生(時間,例外)
		 */
		TYPE_PROCESS_EXCEPTION,
		/**
		 * アクションのプロセスの終了(時間)
		 */
		TYPE_PROCESS_END,
		/**
		 * コマンドの開始(時間)
		 */
		TYPE_COMMAND_START,
		/**
		 * コマンドでの異常発生(時間,例外)
		 */
		TYPE_COMMAND_EXCEPTION,
		/**
		 * コマンドの終了(時間,フォワードの情報)
		 */
		TYPE_COMMAND_END,
		/**
		 * ビューの開始
		 */
		TYPE_VIEW_START,
		/**
		 * ビューでの異常発生
		 */
		TYPE_VIEW_EXCEPTION,
		/**
		 * ビューの終了
		 */
		TYPE_VIEW_END,
	}
	//タスク番号
	private String taskCd=null;
	/**
	 * Events in the order the add methods were called; writeLog emits them in exactly this order.
	 */
	private ArrayList<ActionEvent> eventArray = new ArrayList<ActionEvent>();
	/**
	 * コンストラクタ.<br>
	 *
	 *
	 */
	public ActionTaskBean(){

	}
	/**
	 * Unlike the public no-arg constructor, which leaves taskCd null and the list empty, this one
	 * stores the code and records TYPE_TASK_START first, so that event is always at index 0.
	 */
	protected ActionTaskBean(String taskCd){
		this.taskCd = taskCd;
		ActionEvent event = new ActionEvent(this.taskCd);
		event.type = EnumActionEventType.TYPE_TASK_START;
		event.message = "START["+taskCd+"]";
		eventArray.add(event);
	}
	public String getTaskCd(){
		return this.taskCd;
	}
	/**
	 * Keeps the request object itself; toString reads its content length, type, context path,
	 * method and parameter map only later, so the request must still be readable when writeLog
	 * runs.
	 */
	public void addRequestStart(HttpServletRequest request){
		ActionEvent event = new ActionEvent(this.taskCd);
		event.type = EnumActionEventType.TYPE_REQUEST_START;
		event.message = "START["+taskCd+"]";
		event.request = request;
		eventArray.add(event);
	}
	public void addRequestEnd(HttpServletRequest request){
		ActionEvent event = new ActionEvent(this.taskCd);
		event.type = EnumActionEventType.TYPE_REQUEST_END;
		event.message = "END["+taskCd+"]";
		event.request = request;
		eventArray.add(event);
	}
	/**
	 * Stored as TYPE_DATA, so toString writes no "time[TYPE]" header for it, only the REQUEST
	 * CONTEXT block.
	 */
	public void addRequestContext(RequestContext requestCtx){
		ActionEvent event = new ActionEvent(this.taskCd);
		event.type = EnumActionEventType.TYPE_DATA;
		event.requestCtx = requestCtx;
		eventArray.add(event);
	}
	public void addActionInfo(ActionInfo actionInfo){

	}
	public void addActionCommandInfo(ActionCommandInfo commandInfo){

	}
	public void addProcessStart(){
		ActionEvent event = new ActionEvent(this.taskCd);
		event.type = EnumActionEventType.TYPE_PROCESS_START;
		eventArray.add(event);
	}
	public void addProcessException(Exception ex){
		ActionEvent event = new ActionEvent(this.taskCd);
		event.type = EnumActionEventType.TYPE_PROCESS_EXCEPTION;
		event.exception = ex;
		eventArray.add(event);
	}
	public void addProcessEnd(ForwardMessage forwardMessage){
		ActionEvent event = new ActionEvent(this.taskCd);
		event.type = EnumActionEventType.TYPE_PROCESS_END;
		eventArray.add(event);
	}
	public void addCommandStart(){
		ActionEvent event = new ActionEvent(this.taskCd);
		event.type = EnumActionEventType.TYPE_COMMAND_START;
		eventArray.add(event);
	}
	public void addActionCommand(ActionCommand command){
		ActionEvent event = new ActionEvent(this.taskCd);
		event.type = EnumActionEventType.TYPE_DATA;
		event.command = command;
		eventArray.add(event);
	}
	public void addFormBean(FormBean formBean){
		ActionEvent event = new ActionEvent(this.taskCd);
		event.type = EnumActionEventType.TYPE_DATA;
		event.formBean = formBean;
		eventArray.add(event);
	}
	public void addCommandException(Exception exception){
		ActionEvent event = new ActionEvent(this.taskCd);
		event.type = EnumActionEventType.TYPE_COMMAND_EXCEPTION;
		event.exception = exception;
		eventArray.add(event);
	}
	public void addCommandEnd(ForwardMessage forwardMessage){
		ActionEvent event = new ActionEvent(this.taskCd);
		event.type = EnumActionEventType.TYPE_COMMAND_END;
		event.forwardMessage = forwardMessage;
		eventArray.add(event);
	}
	/**
	 * The text goes into message, and TYPE_LOG suppresses the header line, so a log entry prints
	 * as just "time:text".
	 */
	public void addLog(String log){
		ActionEvent event = new ActionEvent(this.taskCd);
		event.type = EnumActionEventType.TYPE_LOG;
		event.message = log;
		eventArray.add(event);
	}
	/**
	 * Printed later through the object's own toString under the OBJECT MESSAGE title.
	 */
	public void addObject(Object object){
		ActionEvent event = new ActionEvent(this.taskCd);
		event.type = EnumActionEventType.TYPE_DATA;
		event.object = object;
		eventArray.add(event);
	}
	/**
	 * 各オブジェクトに対してリリース処理を実行します.
	 *
	 *
	 */
	public void release(){
		// Each event is released before the list is cleared, so its references to requests, beans
		// and exceptions are dropped even where the event object is still held elsewhere.
		for(int i=0;i<this.eventArray.size();i++){
			ActionEvent evt = this.eventArray.get(i);
			evt.release();
		}
		this.eventArray.clear();
	}
	/**
	 * ActionTaskに格納された内部情報を書き込みます.
	 *
	 *
	 */
	public void writeLog(){
		XCAppManager appMng = XCAppManager.getInstance();
		String errorPath = appMng.getAppConfig("webfw.path.error");
		// A path counts as absolute when it starts with "/" or has ":" at index 1 or 2 (for
		// example "C:\err" has ':' at 1). Such a path is created if missing and used as it is; any
		// other path is resolved through appMng.getAbsolutePath.
		if(errorPath.indexOf("/")==0
			|| errorPath.indexOf(":")==1 || errorPath.indexOf(":")==2){
			File file = new File(errorPath);
			if(!file.exists()){
				FileUtil.mkdir(file.getAbsolutePath());
			}
			errorPath = file.getAbsolutePath();
		}else{
			errorPath = appMng.getAbsolutePath(errorPath);
		}
		// One subdirectory per task code, so repeated writeLog calls for the same task add to the
		// same process.log.
		String path = FileUtil.pathAppend(errorPath, this.taskCd);
		FileUtil.mkdir(path);
		File file = new File(path, "process.log");
		try {
			// The true argument opens the file in append mode, so text from earlier calls is kept;
			// if a write throws, the IOException is logged and the remaining events are not
			// written.
			FileWriter filewriter = new FileWriter(file, true);
			for(int i=0;i<this.eventArray.size();i++){
				ActionEvent evt = this.eventArray.get(i);
				filewriter.write(evt.toString());
			}
			filewriter.flush();
			filewriter.close();
		} catch (IOException e) {
			XCWebFwLog.error(e);
		}
	}
	/**
	 * タスクの各イベントの内部情報を保持するクラスになります.
	 *
	 *
	 */
	public static class ActionEvent{
		/**
		 * Stays TYPE_NONE until the creating add method overwrites it.
		 */
		public EnumActionEventType type = EnumActionEventType.TYPE_NONE;
		public String taskCd=null;
		public java.util.Date date=null;
		public String message=null;
		public FormBean formBean = null;
		public ActionCommand command=null;
		public ForwardMessage forwardMessage=null;
		public RequestContext requestCtx=null;
		public ResponseContext responseCtx=null;
		public Exception exception = null;
		public HttpServletRequest request=null;
		public HttpServletResponse response=null;
		public Object object=null;

		public ActionEvent(String taskCd){
			this.taskCd = taskCd;
			// The time is taken here, so each event shows when its add method ran, not when the
			// log was written.
			this.date = new java.util.Date();
		}
		@Override
		public String toString(){
			StringBuilder sb = new StringBuilder();
			SimpleDateFormat sdf = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
			String dt = sdf.format(this.date);
			// Every type except TYPE_DATA and TYPE_LOG gets a "time[TYPE]" header. The blocks
			// below then follow in a fixed order, one for each non-null field, so one event can
			// print several blocks.
			if(this.type != EnumActionEventType.TYPE_DATA
				&& this.type != EnumActionEventType.TYPE_LOG){
				sb.append(dt);
				sb.append("["+this.type+"]");
				sb.append("\n");
			}
			if(this.message != null){
				sb.append(dt);
				sb.append(":"+this.message);
				sb.append("\n");
			}

			if(this.formBean != null){
				writeEvent(sb, this.date,this.formBean,"FORM BEAN");
			}
			if(this.command != null){
				writeEvent(sb, this.date,this.command,"COMMAND");
			}
			if(this.forwardMessage != null){
				writeEvent(sb, this.date,this.forwardMessage,"FORWARD MESSAGE");
			}
			if(this.exception != null){
				writeEvent(sb, this.date,this.exception,"EXCEPTION MESSAGE");
			}
			if(this.object != null){
				writeEvent(sb, this.date,this.object,"OBJECT MESSAGE");
			}
			if(this.requestCtx != null){
				// The context's request is set to null only while the context is printed and is
				// then put back, so the caller's context ends up as it was.
				HttpServletRequest req = this.requestCtx.getRequest();
				this.requestCtx.setRequest(null);
				writeEvent(sb, this.date,this.requestCtx,"REQUEST CONTEXT");
				this.requestCtx.setRequest(req);
			}
			if(this.request != null){
				sb.append("getContentLength:"+this.request.getContentLength()+"\n");
				sb.append("getContentLength:"+this.request.getContentType()+"\n");
				sb.append("getContentLength:"+this.request.getContextPath()+"\n");
				sb.append("getContentLength:"+this.request.getMethod()+"\n");
				// The parameter map is printed through its own toString under REQUEST MAP.
				writeEvent(sb, this.date,this.request.getParameterMap(),"REQUEST MAP");
			}
			return sb.toString();
		}
		/**
		 * Nulls every reference field so the event no longer keeps requests, beans or exceptions
		 * reachable; type is left unchanged.
		 */
		public void release(){
			this.taskCd=null;
			this.date=null;
			this.message=null;
			this.formBean = null;
			this.command=null;
			this.forwardMessage=null;
			this.requestCtx=null;
			this.responseCtx=null;
			this.exception = null;
			this.request=null;
			this.response=null;
			this.object=null;
		}
		/**
		 * Appends a "time:title" line followed by the object's toString on the next line; a null
		 * object adds nothing.
		 */
		private  void writeEvent(StringBuilder sb,Date date,Object object,String title){
			SimpleDateFormat sdf = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
			String dt = sdf.format(date);
			if(object!=null){
				sb.append(dt);
				sb.append(":"+title+"\n");
				sb.append(object);
				sb.append("\n");
			}
		}
	}
}
