/*
 * Runs every registered schedule once per call. For each ScheduleInfo in the ActionManager's
 * schedule map, it creates a fresh instance of the schedule's execClass as a ScheduleCommand and
 * passes it the string mapped to that schedule. TimerScheduleManager calls run every minute.
 * Nothing runs while ActionManager has no instance or returns no map.
 */
package jp.co.sysarex.xc.webfw.ctrl;

import java.util.HashMap;
import java.util.TimerTask;

import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.xc.webfw.ctrl.command.ScheduleCommand;
import jp.co.sysarex.xc.webfw.log.XCWebFwLog;

/**
 * 定期実行監視<br>
 * 登録されたスケジュール情報ごとにコマンドクラスを生成して実行する。<br>
 */
public class TimerScheduleTask extends TimerTask {
	/**
	 * クラス名称
	 */
	public String CLASSNAME = this.getClass().getName();
	
	/* (非 Javadoc)
	 * @see java.util.TimerTask#run()
	 */
	@Override
	public void run() {
		// Every Exception is caught here because a periodic executor task that throws is not run
		// again.
		try {
			ActionManager actMng = ActionManager.getInstance();
			if(actMng == null){
				return;
			}
			XCAppManager appMng = XCAppManager.getInstance();
			
			//Log4J:ThreadContext:設定値
			try{
				// The log group setting is optional; any failure reading or applying it is ignored
				// so the schedules still run.
				String defaultGroupName = appMng.getAppConfig("logging.log4j2.defaultGroupName");
				if(defaultGroupName != null){
					XCWebFwLog.setLogGroup(defaultGroupName);
				}
			}catch(Exception ignore){}
			
			HashMap<ScheduleInfo,String> map = actMng.getProcessScheduleInfo();
			if(map == null){
				return;
			}
			for(ScheduleInfo schedule: map.keySet()){
				if(schedule == null) continue;
				String key = map.get(schedule);
				if(key == null) continue;
				// Each schedule has its own try, so a failing command is logged with its key and
				// class name and the others still run.
				try{
					XCWebFwLog.info(CLASSNAME,"run","START:["+key+"]:"+schedule.className);
					//コマンドクラスの生成
					ScheduleCommand execCommand = (ScheduleCommand)schedule.execClass.newInstance();
					execCommand.doExecute(key);
				}catch(Exception ex){
					XCWebFwLog.error(ex);
					XCWebFwLog.error(CLASSNAME,"run","ERR:["+key+"]:"+schedule.className+":"+ex.getMessage());
				}
			}
		}catch(Exception ex){
			XCWebFwLog.error(ex);
		}
	}

}
