/*
 * Collects server and JVM metrics into MaintenanceBean snapshots, runs OS commands to list
 * processes, reboot or shut down, and tests JVM heap usage against a limit. All state sits on one
 * eagerly created singleton: cpt holds the single OS command allowed at a time, and crawler holds
 * a bounded history of snapshots. The crawler starts no thread, so code elsewhere must call its
 * run periodically; the heap checks read the newest queued snapshot instead of sampling directly.
 * CommandProcess runs a command inline or on its own thread and clears cpt when it ends.
 */
package jp.co.sysarex.apl.cmd.system;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import jp.co.sysarex.common.XCAppManager;
import jp.co.sysarex.xc.webfw.util.DBGLog;
import jp.co.sysarex.xc.webfw.util.RuntimeExecutor;

/**
 * サーバ情報を管理・取得する.<br>
 * 　・ディスク情報 <br>
 * 　・CPU <br>
 * 　・共有メモリ <br>
 * 　・システムメモリ <br>
 * 　・システムアップタイム <br>
 */
public class MaintenanceManager
{

	/**
	 * Created when the class loads, so the constructor's library step runs once.
	 */
	private static MaintenanceManager instance = new MaintenanceManager();

	/** コマンド実行中のプロセスを保持。2重に実行出来ないようにする */
	private CommandProcess cpt = null;

	/**
	 * Set only if the native library loads; getCpuSpec calls native code only when this is true.
	 */
	private boolean isNativeInterface = false;

	/**
	 * Null until getMaintenanceCrawler is first called; the static observed-bean accessors return
	 * null until then.
	 */
	private MaintenanceCrawler crawler;

	/**
	 * コンストラクタ.
	 */
	private MaintenanceManager()
	{
		// Throwable is caught because System.load reports a missing or unloadable library with an
		// Error, not an Exception.
		try
		{
			String osName = System.getProperty("os.name").toLowerCase();
			if (osName.startsWith("windows"))
			{
				// ネイティブライブラリの読み込みは無効
				boolean isNative = false;
				// The local flag is fixed to false, so the load is skipped and isNativeInterface
				// stays false on every OS.
				if (isNative)
				{
					System.load(XCAppManager.getInstance()
							.getAbsolutePath("WEB-INF/nativelib/win/XCGNativeLib.dll")
							.toString());
					isNativeInterface = true;
				}
			}
			else if (osName.startsWith("linux"))
			{
			}
		}
		catch (Throwable e)
		{
			DBGLog.error(e);
		}

	}

	/*
	 * シングルトンオブジェクト取得.
	 */
	public static MaintenanceManager getInstance()
	{
		return instance;
	}

	/**
	* サーバ情報をすべて取得.
	*
	* @return
	*/
	public MaintenanceBean getMaintenanceBean()
	{
		// Values come from the application config; pathRoot is also the path whose partition is
		// measured for disk space.
		XCAppManager appMng = XCAppManager.getInstance();
		String pathRoot = appMng.getAppConfig("xc.path.top");
		String version = appMng.getAppConfig("xcc.version.base");
		String revision = appMng.getAppConfig("xcc.version.revision");

		OperatingSystemMXBean osBean =
				ManagementFactory.getOperatingSystemMXBean();

		MaintenanceBean info = new MaintenanceBean();
		info.setOsName(osBean.getName());
		info.setAppVersion(version);
		info.setAppRevision(revision);
		info.setAppRootPath(pathRoot);
		info.setAppDiskBean( getDiskBean( pathRoot ) );
		info.setArch(osBean.getArch());
		info.setAvailableProcessors(osBean.getAvailableProcessors());

		MtcMemoryBean memoryInfo = new MtcMemoryBean();
		// Physical memory and CPU load exist only on the com.sun.management extension of the bean;
		// otherwise all five values are set to -1 so readers can tell they are missing.
		if (osBean instanceof com.sun.management.OperatingSystemMXBean)
		{
			com.sun.management.OperatingSystemMXBean detailBean =
					(com.sun.management.OperatingSystemMXBean) osBean;
			long systemAllMemory = detailBean.getTotalPhysicalMemorySize();
			long systemFreeMemory = detailBean.getFreePhysicalMemorySize();
			// Used is derived: 16 GiB total with 6 GiB free gives 10 GiB used.
			long systemUsedMemory = systemAllMemory - systemFreeMemory;
			double sysCpuLoad =  detailBean.getSystemCpuLoad();
			double vmCpuLoad =  detailBean.getProcessCpuLoad();
			memoryInfo.setMemoryTotalSpace( systemAllMemory );
			memoryInfo.setMemoryFreeSpace( systemFreeMemory );
			memoryInfo.setMemoryUsedSpace( systemUsedMemory );
			info.setOsCpuLoad( sysCpuLoad );
			info.setAppCpuLoad( vmCpuLoad );
		}
		else
		{
			memoryInfo.setMemoryTotalSpace( -1 );
			memoryInfo.setMemoryFreeSpace( -1 );
			memoryInfo.setMemoryUsedSpace( -1 );
			info.setOsCpuLoad( -1 );
			info.setAppCpuLoad( -1 );
		}
		info.setMemoryBean( memoryInfo );

		RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();
		info.setAppStartTime( runtimeBean.getStartTime() );
		info.setAppUpTime( runtimeBean.getUptime() );

		MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
		{// heap memory
			MemoryUsage heapMemory = memoryBean.getHeapMemoryUsage();

			MtcMemoryBean jvmHeapMemoryInfo = new MtcMemoryBean();
			// MemoryUsage.getMax returns -1 when no maximum is defined; total is then -1, which
			// isMemoryUserateWarning treats as a failed check.
			jvmHeapMemoryInfo.setMemoryTotalSpace( heapMemory.getMax() );
			jvmHeapMemoryInfo.setMemoryUsedSpace( heapMemory.getUsed() );
			// Free comes from the maximum, not from committed memory: a max of 1024 MB with 300 MB
			// used gives 724 MB free.
			jvmHeapMemoryInfo.setMemoryFreeSpace(
				jvmHeapMemoryInfo.getMemoryTotalSpace() -
				jvmHeapMemoryInfo.getMemoryUsedSpace() );

			info.setJvmHeapMemoryInfo( jvmHeapMemoryInfo );
		}
		{// non - heap memory
			MemoryUsage nonHeapMemory = memoryBean.getNonHeapMemoryUsage();

			MtcMemoryBean jvmNonHeapMemoryInfo = new MtcMemoryBean();
			jvmNonHeapMemoryInfo.setMemoryTotalSpace( nonHeapMemory.getMax() );
			jvmNonHeapMemoryInfo.setMemoryUsedSpace( nonHeapMemory.getUsed() );
			jvmNonHeapMemoryInfo.setMemoryFreeSpace(
				jvmNonHeapMemoryInfo.getMemoryTotalSpace() -
				jvmNonHeapMemoryInfo.getMemoryUsedSpace() );

			info.setJvmNonHeapMemoryInfo( jvmNonHeapMemoryInfo );
		}

		info.setTime( System.currentTimeMillis() );

		return info;
	}

	/**
	 * 対象ディスクの情報を取得.
	 *
	 * @return
	 */
	public MtcDiskBean getDiskBean( String path )
	{
		// File.getTotalSpace and getFreeSpace return 0 when the path names no partition, which
		// makes every figure 0.
		File targetPartition = new File(path);

		MtcDiskBean info = new MtcDiskBean();

		long total = targetPartition.getTotalSpace();
		long free = targetPartition.getFreeSpace();
		long used = total - free;
		info.setDiskTotalSpace(total);
		info.setDiskFreeSpace(free);
		info.setDiskUsedSpace(used);
		info.setDiskPathName(targetPartition.getAbsolutePath());

		return info;
	}

	/**
	 * サーバに存在するHDDのディスク情報を取得.
	 *
	 * @return
	 */
	public MtcDiskBean[] getDiskBeanList()
	{
		ArrayList<MtcDiskBean> diskVolArr = new ArrayList<MtcDiskBean>();
		// One bean per file system root, such as each drive on Windows or only / on Linux.
		for (File root : File.listRoots())
		{
			MtcDiskBean bean = new MtcDiskBean();

			long total = root.getTotalSpace();
			long free = root.getFreeSpace();
			long used = total - free;
			bean.setDiskTotalSpace(total);
			bean.setDiskFreeSpace(free);
			bean.setDiskUsedSpace(used);
			bean.setDiskPathName(root.getAbsolutePath());

			diskVolArr.add(bean);
		}

		return diskVolArr.toArray(new MtcDiskBean[diskVolArr.size()]);
	}

	/**
	 * 実行中のコマンドをkillする.
	 * @return
	 */
	public boolean kill()
	{
		// Returns true whenever a command is registered, even before its process exists;
		// CommandProcess.kill calls destroy only once its executor has been created.
		if (cpt != null)
		{
			cpt.kill();
			return true;
		}
		return false;
	}

	/**
	 * プロセス一覧を取得する(Windows : tasklist, Linux : top).
	 *
	 * @return コマンドの出力. 取得できない場合はnull
	 */
	public synchronized String tasklist()
	{
		// Only one command may be registered at a time, so an existing one makes this return null.
		if (cpt != null)
		{
			return null;
		}

		String osName = null;
		{
			OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();

			osName = osBean.getName().toLowerCase();
		}

		try
		{
			// An OS name matching neither prefix leaves cpt null, and no command is created.
			if (osName.startsWith("windows"))
			{
				cpt = new CommandProcess("tasklist");
			}
			else if (osName.startsWith("linux"))
			{
				cpt = new CommandProcess("top -b -n 1");
			}
			if (cpt == null)
			{
				return null;
			}

			// 同期実行の終了時に cpt は null に戻されるためローカルに保持する
			CommandProcess proc = cpt;
			// Runs synchronously: it passes a 5000 timeout and a 200 read interval to the
			// executor, and start calls run on this thread, so the output is ready when start
			// returns.
			proc.setTimeout(5000);
			proc.setAsync(false);
			proc.setReadLogSleepTime(200);
			proc.start();

			Integer result = proc.exitValue();
			// exitValue stays null when exec threw inside run, because run logs the exception
			// instead of rethrowing it.
			if (result == null)
			{
				return null;
			}
			return proc.getOutputString();
		}
		catch (Exception e)
		{
			DBGLog.error(e);
		}
		return null;
	}

	/**
	 * サーバーを再起動する.
	 *
	 * @return true:コマンド発行成功
	 */
	public synchronized boolean reboot()
	{
		return reboot(0);
	}

	/**
	 * サーバーを再起動する.
	 *
	 * @param sleep
	 * @return true:コマンド発行成功
	 */
	public synchronized boolean reboot(int sleep)
	{
		// Refuses while another command is registered, so a reboot cannot overlap a process
		// listing or a shutdown.
		if (cpt != null)
		{
			return false;
		}

		String osName = System.getProperty("os.name").toLowerCase();
		try
		{
			if (osName.startsWith("windows"))
			{
				cpt = new CommandProcess("shutdown -r -f -t 0");
			}
			else if (osName.startsWith("linux"))
			{
				cpt = new CommandProcess("shutdown -r now");
			}

			if (cpt != null)
			{
				cpt.setSleep(sleep);
				cpt.setTimeout(10 * 1000);
				// Asynchronous, so the caller gets its answer first; the command thread then
				// sleeps for sleep milliseconds before running the command.
				cpt.setAsync(true);
				cpt.start();
			}
			// True means nothing threw while issuing; it is also returned on an OS matching
			// neither prefix, where no command is created.
			return true;
		}
		catch (Exception e)
		{
			DBGLog.error(e);
		}
		return false;
	}

	/**
	 * サーバーがシャットダウンする.
	 * @return true:コマンド発行成功
	 */
	public synchronized boolean shutdown()
	{
		return shutdown(0);
	}

	/**
	 * サーバーがシャットダウンする.
	 *
	 * @param sleep
	 * @return true:コマンド発行成功
	 */
	public synchronized boolean shutdown(int sleep)
	{
		// Uses the same single-command guard and flow as reboot, but with power-off commands.
		if (cpt != null)
		{
			return false;
		}

		String osName = System.getProperty("os.name").toLowerCase();
		try
		{
			if (osName.startsWith("windows"))
			{
				cpt = new CommandProcess("shutdown -s -f -t 0");
			}
			else if (osName.startsWith("linux"))
			{
				cpt = new CommandProcess("shutdown -h now");
			}
			if (cpt != null)
			{
				cpt.setSleep(sleep);
				cpt.setTimeout(10 * 1000);
				cpt.setAsync(true);
				cpt.start();
			}
			return true;
		}
		catch (Exception e)
		{
			DBGLog.error(e);
		}
		return false;
	}

	/**
	 * An inner (non-static) class, so that run can reset the enclosing manager's cpt to null when
	 * the command ends and free the slot for the next command.
	 */
	private class CommandProcess implements Runnable
	{

		private String cmd;
		private int sleep;

		/**
		 * These defaults are passed unchanged to RuntimeExecutor unless the caller overrides them.
		 */
		private int timeout = -1;
		private int readLogSleepTime = 1000;

		private String processOutputData;

		/**
		 * Null until exec returns, so null means the command did not complete through run.
		 */
		private Integer exitValue;

		private boolean isAsync = true;
		private RuntimeExecutor runtime = null;

		/**
		 * Makes each instance single-use: start throws on a second call.
		 */
		private boolean isStart = false;

		private File file = null;

		public CommandProcess(String cmd)
		{
			this.cmd = cmd;
		}

		public void setSleep(int sleep)
		{
			this.sleep = sleep;
		}

		public void setTimeout(int timeout)
		{
			this.timeout = timeout;
		}

		public String getOutputString()
		{
			return processOutputData;
		}

		public Integer exitValue()
		{
			return exitValue;
		}

		public void setAsync(boolean isAsync)
		{
			this.isAsync = isAsync;
		}

		public void setReadLogSleepTime(int readLogSleepTime)
		{
			this.readLogSleepTime = readLogSleepTime;
		}

		public void setFile( File file )
		{
			this.file = file;
		}

		public void kill()
		{
			if( runtime != null )
			{
				runtime.destroy();
			}
		}

		@Override
		public void run()
		{
			// With a file set, output goes through a buffered stream into that file; otherwise it
			// is collected in a StringBuilder.
			if( file != null )
			{
				// file
				runtime = new RuntimeExecutor();

				BufferedOutputStream br = null;
				try
				{
					br = new BufferedOutputStream( new FileOutputStream(file) );
					// The delay comes before the executor is configured, so a sleep of 3000 holds
					// the command back by 3 seconds.
					Thread.sleep(sleep);
					runtime.setReadLogSleepTime(readLogSleepTime);
					runtime.setTimeout(timeout);
					exitValue = runtime.exec(cmd, br, null);
					processOutputData = br.toString();

				}
				catch ( IOException e)
				{
					DBGLog.error(e);
				}
				catch (InterruptedException e)
				{
					DBGLog.error(e);
				}
				catch (Exception e)
				{
					DBGLog.error(e);
				}
				finally
				{
					// Cleanup closes the file stream, destroys the executor, then clears cpt; each
					// step swallows its own failure, so cpt is cleared whatever happened.
					try
					{
						if( br != null )
						{
							br.close();
						}
					}
					catch( Exception ex )
					{
					}

					try
					{
						if( runtime != null )
						{
							runtime.destroy();
						}
					}
					catch( Exception ex )
					{
					}

					cpt = null;
				}
			}
			else
			{
				// string
				runtime = new RuntimeExecutor();

				StringBuilder sb = new StringBuilder();
				try
				{
					Thread.sleep(sleep);
					runtime.setReadLogSleepTime(readLogSleepTime);
					runtime.setTimeout(timeout);
					exitValue = runtime.exec(cmd, sb, null);
					processOutputData = sb.toString();

				}
				catch ( IOException e)
				{
					DBGLog.error(e);
				}
				catch (InterruptedException e)
				{
					DBGLog.error(e);
				}
				catch (Exception e)
				{
					DBGLog.error(e);
				}
				finally
				{
					try
					{
						if( runtime != null )
						{
							runtime.destroy();
						}
					}
					catch( Exception ex )
					{
					}

					// Cleared in finally so that even a failed command releases the single-command
					// slot.
					cpt = null;
				}
			}
		}

		public synchronized void start() throws Exception
		{
			// Being synchronized, together with isStart, lets only one start call succeed per
			// instance.
			if (isStart)
			{
				throw new Exception();
			}
			isStart = true;

			// Async starts a named thread and returns at once; sync runs on the caller's thread.
			if (isAsync)
			{
				Thread th = new Thread(this);
				th.setName("MTC-CommandThread-" + th.getId());
				th.start();
			}
			else
			{
				run();
			}
		}
	}

////////////////////////////////////////////////////////////////////////////////
	/**
	* CPU情報を取得する.
	*
	* @return
	*/
	public synchronized String getCpuSpec()
	{
		String result = null;

		String osName = null;
		{
			OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
			osName = osBean.getName().toLowerCase();
		}

		boolean isWindows = false;
		boolean isLinux = false;
		try
		{
			if( osName.startsWith("windows") )
			{
				// Windows
				isWindows = true;
			}
			else if( osName.startsWith("linux") )
			{
				// linux
				isLinux = true;
			}
		}
		catch( Exception ex )
		{
			DBGLog.error(ex);
		}

		// When the native interface is present, the CPU brand is read from the map's Brand entry;
		// otherwise the method returns null.
		if( isNativeInterface )
		{// インターフェースがある場合
			HashMap<?,?> map = getNativeCpuSpec();
			result = map.get("Brand").toString();
			return result;
		}

		return null;
	}

	/**
	 * CPUにアクセスする.<br>
	 * ネイティブライブラリが必要.
	 *
	 * @return
	 */
	public native HashMap<?,?> getNativeCpuSpec();

	/**
	 * クローラーを取得する.<br>
	 * クローラーはスレッドを持っていないので別途スレッドを生成して指定インターバルでサーバに<br>
	 * 負担のかからないタイミングでMaintenanceBeanの取得をリクエストする.<br>
	 * インターバルの合間にリクエストが来た場合は直前のBeanを返却する.
	 *
	 * @param capacity 管理する情報の数（クローラーのQueueに持つ）
	 * @return
	 */
	public static MaintenanceCrawler getMaintenanceCrawler( int capacity )
	{
		// The crawler is created on the first call; later calls return that crawler and ignore
		// their capacity argument.
		if( instance.crawler == null )
		{
			instance.crawler = new MaintenanceCrawler( capacity );
		}
		return instance.crawler;
	}

	/**
	 * クローラー.<br>
	 * <br>
 	 * MaintenanceBean情報のキュー管理.<br>
	 * キューは最新のMaintenanceBean情報が取得出来る.<br>
	 * 命令は<br>
	 * queueの要素を取得するだけ(ロックが無いのでnull対策はすること).<br>
	 */
	public static class MaintenanceCrawler implements Runnable
	{

		/** 1次元BeanQueue */
		private LinkedList<MaintenanceBean> queue = new LinkedList<MaintenanceBean>();

		/**キュー数(この数で溢れない様に要素は削除される).*/
		private int capacity;

		MaintenanceCrawler( int capacity )
		{
			// isMaintenanceObserver returns true, so this guard lets construction proceed.
			if( !MaintenanceManager.isMaintenanceObserver() )
			{
				throw new RuntimeException("maintenance observer is disabled.");
			}

			this.capacity = capacity;
		}

		@Override
		public void run()
		{
			// Each call takes one fresh snapshot; how often history grows depends on how often the
			// caller schedules run.
			MaintenanceBean bean = MaintenanceManager.getInstance().getMaintenanceBean();
			queue.offer( bean );
			// Keeps at most capacity entries by dropping the oldest: with capacity 3, a fourth run
			// briefly holds 4 and then polls the first off. A capacity of 0 leaves the queue empty
			// after each run.
			if( queue.size() > capacity )
			{
				queue.poll();
			}
		}

		/**
		 * 最新のMaintenanceBeanを返却.
		 *
		 * @return
		 */
		public MaintenanceBean getLatestBean()
		{
			// Null until a run has stored a snapshot.
			return queue.peekLast();
		}

		/**
		 * 管理している取得済みの全てのMaintenanceBeanを返却.
		 *
		 * @return
		 */
		public MaintenanceBean[] getMaintenanceBeanList()
		{
			return queue.toArray( new MaintenanceBean[ queue.size() ] );
		}

	}

	/**
	 * 監視しているBeanリストを取得する.
	 * （MaintenanceCrawlerが必要なのでMaintenanceCrawlerを利用していない場合はnullが返却される）
	 *
	 * @return
	 */
	public static MaintenanceBean[] getObservedMaintenanceBeanList()
	{
		// Null here means no crawler was created, which callers can tell apart from an empty
		// history.
		if( instance.crawler != null )
		{
			return instance.crawler.getMaintenanceBeanList();
		}
		
		return null;
	}
	
	/**
	 * 監視しているベースとなる最新のBeanを取得する.
	 * （MaintenanceCrawlerが必要なのでMaintenanceCrawlerを利用していない場合はnullが返却される）
	 *
	 * @return
	 */
	public static MaintenanceBean getObservedLatestBean()
	{
		if( instance.crawler != null )
		{
			return instance.crawler.getLatestBean();
		}
		
		return null;
	}


	/**
	 * VM（JVM）の使用量を検査して規定の数値に達しているかどうかを検査する.
	 *
	 * @param userateLimit
	 * @param judgmentNum
	 * @param waitTime (MSec)
	 * @return
	 */
	public static boolean isMemoryUserateWarning( int userateLimit, int judgmentNum, int waitTime )
	{
		if( !isMaintenanceObserver() )
		{
			return false;
		}

		// Arguments are checked only after the observer test; an out-of-range value throws
		// IllegalArgumentException.
		if( judgmentNum <= 0 )
		{
			throw new IllegalArgumentException("judgmentNum argument is 1 or more");
		}
		if( waitTime <= 0 )
		{
			throw new IllegalArgumentException("waitTime argument is 1 or more");
		}
		if( userateLimit < 0 || userateLimit > 100 )
		{
			throw new IllegalArgumentException("userateLimit argument is 0 or more and 100 or less");
		}

		// Warns only if each of the judgmentNum readings is above the limit, sleeping waitTime ms
		// after each one; any reading at or below the limit returns false at once. With limit 80,
		// judgmentNum 3 and heap at 900 of 1000 MB every time, each reading gives 90, the loop
		// sleeps three times and the method returns true.
		for( int i = 0; i < judgmentNum; i ++ )
		{
			try
			{
				// Requires that getMaintenanceCrawler was called and that its run stored at least
				// one snapshot, because both are used without null checks.
				MaintenanceBean bean = instance.crawler.getLatestBean();
				MtcMemoryBean jvmHeapInfo = bean.getJvmHeapMemoryInfo();

				double used = jvmHeapInfo.getMemoryUsedSpace();
				double total = jvmHeapInfo.getMemoryTotalSpace();
				if( used == -1 || total == -1 )
				{
					DBGLog.error("memory check fail...");
					return false;
				}

				// The cast truncates: 809 of 1000 MB gives 80.9, stored as 80, which still passes
				// a limit of 80.
				int userate = (int)( ( used / total ) * 100 );
				if( userate >= 0 && userate <= userateLimit )
				{
					return false;
				}

				Thread.sleep( waitTime );
			}
			catch( InterruptedException ex )
			{
				DBGLog.error(ex);
			}
		}

		return true;
	}

	/**
	 * VM（JVM）の使用量を検査して規定の数値に達している場合はMemoryUserateWarningExceptionを投げる.<br>
	 * <br>
	 * 最初に引数 userateLimit で受け取ったパーセント以上にJVMのメモリーが達している場合に予め実行されているクローラー<br>
	 * からの情報を利用するが、一度だけではなく judgmentNum, waitTime を利用してクローラーから情報を判別して残りの<br>
	 * リソースが規定量に到達しているかをどうかまで再検証する.<br>
	 *
	* @param userateLimit
	* @param judgmentNum
	* @param waitTime (MSec)
	* @exception MemoryUserateWarningException
	*/
	public static void memoryUserateCheck(
			int userateLimit, int judgmentNum, int waitTime ) throws MemoryUserateWarningException
	{
		// Turns a true result into a checked exception, so callers must handle the warning.
		if( isMemoryUserateWarning( userateLimit, judgmentNum, waitTime ) )
		{
			throw new MemoryUserateWarningException();
		}
	}

	/**
	 * サーバー情報を監視するステータス.<br>
	 *
	 * @return
	 */
	public static boolean isMaintenanceObserver()
	{
		// Returns true, so the crawler constructor and isMemoryUserateWarning never take their
		// disabled paths.
		return true;
	}

////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////

	/**
	 * 自動メモリリソースチェックを行う. <br>
	 * 指定のインターバル毎に{@link memoryUserateCheck}が実行される. <br>
	 */
	public static class MaintenanceTimeSpanChecker
	{
		/** </B>前回</B>のチェック時間 */
		private long time = 0;

		/** 有効期限(xxxmsecをTimeSpanとして設定） */
		private int timeSpan = 0;

		private int userateLimit;
		private int judgmentNum;
		private int waitTime;

		/**コンストラクタ.<br>
		 * 
		 * @param timeSpan
		 * @param userateLimit
		 * @param judgmentNum
		 * @param waitTime
		 */
		public MaintenanceTimeSpanChecker( int timeSpan, int userateLimit, int judgmentNum, int waitTime )
		{
			this.userateLimit = userateLimit;
			this.judgmentNum = judgmentNum;
			this.waitTime = waitTime;
			this.timeSpan = timeSpan;
		}

		/**
		 * 規定のTimeSpanに達しているかを検査する.
		 *
		 * @return
		 * @exception MemoryUserateWarningException
		 */
		public boolean isCheck() throws MemoryUserateWarningException
		{
			// time starts at 0, so the first call is always due; after that a check is due once
			// more than timeSpan ms have passed since the last check that returned normally.
			if( ( System.currentTimeMillis() - time ) > timeSpan )
			{
				return true; 
			}

			return false;
		}

		/**
		 * 指定のインターバル毎 {@link MaintenanceManager.memoryUserateCheck}が実行される.
		 * 
		 * @exception MemoryUserateWarningException
		 */
		public void memoryUserateCheck() throws MemoryUserateWarningException
		{
			if( isCheck() )
			{
				forceMemoryUserateCheck();
			}
		}

		/**
		 * 有無を調べることなくや{@link MaintenanceManager#memoryUserateCheck}を実行する.
		 * 
		 * @exception MemoryUserateWarningException
		 */
		public void forceMemoryUserateCheck() throws MemoryUserateWarningException
		{
			MaintenanceManager.memoryUserateCheck( userateLimit, judgmentNum, waitTime );

			// Reached only if the check returned normally; after a warning exception, time keeps
			// its old value, so the next memoryUserateCheck call checks again.
			time = System.currentTimeMillis();
		}

	}

	/**MaintenanceTimeSpanCheckerのディザブルStub.
	 */
	public static class MaintenanceTimeSpanNonChecker extends MaintenanceTimeSpanChecker
	{
		public MaintenanceTimeSpanNonChecker()
		{
			// The overrides below never read these arguments; judgmentNum 0 would otherwise make
			// isMemoryUserateWarning throw IllegalArgumentException.
			super(Integer.MAX_VALUE, 100, 0, 100);
		}

		/**
		 * All three overrides do nothing, so callers can hold a checker that never performs a
		 * memory check.
		 */
		@Override
		public boolean isCheck()
		{
			return false;
		}

		@Override
		public void forceMemoryUserateCheck() throws MemoryUserateWarningException
		{
		}

		@Override
		public void memoryUserateCheck() throws MemoryUserateWarningException
		{
		}

	}

	/**
	 * 何も検査しないメモリ検査チェッカーを生成する.<br>
	 *
	 * @return
	 */
	public static MaintenanceTimeSpanChecker newTimeSpanNonChecker()
	{
		return new MaintenanceTimeSpanNonChecker();
	}
	
}
