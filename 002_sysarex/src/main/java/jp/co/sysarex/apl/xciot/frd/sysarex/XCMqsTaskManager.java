/*
 * Runs forward tasks on a fixed-size thread pool held by one shared instance, which init must
 * create before getInstance or shutdown are used. executeTask records each task by its taskUCd and
 * submits it. detachTask removes the task when it finishes and may ask the forward process manager
 * for an immediate run. hasIdle compares a counter of submitted minus detached tasks with the pool
 * size.
 */
package jp.co.sysarex.apl.xciot.frd.sysarex;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import jp.co.sysarex.apl.common.log.XCWebLog;
import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.process.forward.ForwardProcessManager;

/**
 * 実行タスク管理.<br>
 * 
 */
public class XCMqsTaskManager {

	/** インタンス */
	private static XCMqsTaskManager instance = null;
	
	/** forward実行スレッド数 */
	private static int executeThreadNum = 2;

	/** タスク実行EXECUTER */
	private ExecutorService executorService = null;

	/** タスク一覧 */
	private HashMap<String,XcMqsTask> taskMap = new HashMap<String,XcMqsTask>();

	/** ロック用オブジェクト */
	private Object lockObject = new Object();

	/** タスク実行カウンタ */
	private AtomicLong executeCount = new AtomicLong();
	
    /** スレッドファクトリ */
    private ThreadFactory processThreadFactory = new ThreadFactory(){
        private ThreadFactory defaultFactory = Executors.defaultThreadFactory();
        private Long threadNo = 0L;
		
		@Override
		public Thread newThread(Runnable run) {
			Thread thread = defaultFactory.newThread(run);
			synchronized(threadNo){
				threadNo++;
			}
			// Threads are numbered from 1, giving names such as XCTSK-TH[1].
			thread.setName("XCTSK-TH[" + threadNo + "]");
			return thread;
		}
    	
    };

    /**
     * 初期化.<br>
     */
    public static void init(){
    	instance = new XCMqsTaskManager();
    }
    
	/**
	 * インスタンス取得.<br>
	 * 
	 */
	public static XCMqsTaskManager getInstance() {
		return instance;
	}

	/**
	 * コンストラクタ.<br>
	 * 
	 */
	private XCMqsTaskManager() {
		XCAppManager appMng = XCAppManager.getInstance();
		// The app setting replaces the static default of 2 and falls back to 4 when unset; the
		// pool size is fixed from then on.
		executeThreadNum = appMng.getIntAppConfig("xciot.forward.xcc.threadNum",4);
		executorService = Executors.newFixedThreadPool(executeThreadNum,processThreadFactory);
	}

	/**
	 * サービス終了処理.<br>
	 */
	public static void shutdown(){
		instance._shutdown();
	}
	
	/**
	 * サービス終了処理.<br>
	 */
	public void _shutdown(){
		executorService.shutdown();
		try {
		     // Waits up to 60 s for running tasks, then interrupts them and waits another 60 s,
		     // and only logs if they are still running.
		     if (!executorService.awaitTermination(60, TimeUnit.SECONDS)) {
		    	 executorService.shutdownNow();
		       if (!executorService.awaitTermination(60, TimeUnit.SECONDS))
		    	   XCWebLog.info("EXECUTER did not terminate");
		     }
		   } catch (InterruptedException ie) {
			 executorService.shutdownNow();
		     Thread.currentThread().interrupt();
		   }
		// The executor is dropped, so tasks can run again only on a new instance created by init.
		executorService = null;
	}
	
	/**
	 * タスク実行.<br>
	 *   
	 * @param task 転送データ
	 */
	public void executeTask(XcMqsTask task){
		synchronized(lockObject){
			// A task with an existing taskUCd replaces the earlier map entry, yet the counter is
			// still raised once for each call.
			taskMap.put(task.taskUCd, task);
			executorService.execute(task);
		}
		executeCount.incrementAndGet();
	}
	
	/**
	 * タスク実行中削除.<br>
	 *   
	 * @param task 転送データ
	 */
	public void detachTask(XcMqsTask task){
		synchronized(lockObject){
			taskMap.remove(task.taskUCd);
		}
		executeCount.decrementAndGet();
		
		String forwardUCd = task.forwardConfig.getConfigUCd();
		
		ForwardProcessManager frdProcMng = ForwardProcessManager.getInstance();
		
		Long imCnt = frdProcMng.getImmediate(forwardUCd);
		// Requests an immediate run of the task's forward configuration only when the manager
		// reports a count of exactly 0 and the pool still has room.
		if(imCnt!=null && imCnt==0 && hasIdle()){
			frdProcMng.setImmediate(forwardUCd);
		}
		
	}
	
	/**
	 * とりえずタスク実行可否かの判定.<br>
	 * 
	 */
	public boolean hasIdle(){
		// A count equal to the thread number still counts as idle: with 4 threads and 4 tasks
		// counted, this returns true.
		if(executeCount.get()<=executeThreadNum){
			return true;
		}else{
			return false;
		}
	}

}
