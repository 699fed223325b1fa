/*
 * Ties a scheduler to the web application's lifetime. When the context starts, it creates a
 * single-thread executor that runs TimerScheduleTask at once and then every minute; when the
 * context stops, it stops that executor. The executor is held in a static field shared by both
 * callbacks.
 */
package jp.co.sysarex.xc.webfw.ctrl;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * スケジュールの管理用<br>
 */
public class TimerScheduleManager implements ServletContextListener {
	/**
	 * スケジュール実行クラス
	 */
	static private ScheduledExecutorService scheduler = null;
	
	/* (非 Javadoc)
	 * @see javax.servlet.ServletContextListener#contextInitialized(javax.servlet.ServletContextEvent)
	 */
	@Override
	public void contextInitialized(ServletContextEvent arg0) {
		// With one thread, runs never overlap; a run longer than a minute only delays the next
		// one.
		scheduler = Executors.newSingleThreadScheduledExecutor();
		// TimerScheduleTask を定期実行する
		scheduler.scheduleAtFixedRate(
				// 実行内容を定義したクラスのインスタンス
				new TimerScheduleTask(),
				// 処理の初回実行までの待ち時間
				0,
				// 次回以降処理を実行する間隔
				1, // ↓処理を実行する間隔の時間単位を指定
				TimeUnit.MINUTES);
	}

	/* (非 Javadoc)
	 * @see javax.servlet.ServletContextListener#contextDestroyed(javax.servlet.ServletContextEvent)
	 */
	@Override
	public void contextDestroyed(ServletContextEvent arg0) {
		if(scheduler != null){
			//スケジュール実行を停止する。
			scheduler.shutdownNow();
			scheduler = null;
		}
	}

}
