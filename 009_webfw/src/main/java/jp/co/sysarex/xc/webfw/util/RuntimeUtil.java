/*
 * Runs an OS command through Runtime.exec, copies its standard output and standard error on two
 * reader threads into a PrintStream, StringBuilder or OutputStream (or drops them), and can
 * destroy the process after a timeout. The readers never stop at end of stream by themselves.
 * After waitFor, execute calls waitForDrain until each reader has nothing left and is sleeping,
 * then closes the streams so the readers' polling ends with an exception. It then stops the
 * timeout thread, joins the readers, destroys the process and clears p. execute is synchronized,
 * so one instance runs one command at a time.
 */
package jp.co.sysarex.xc.webfw.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import jp.co.sysarex.xc.webfw.exception.XCGLangException;

/**
 * <p>Description: RuntimeUtilクラスは、
 * 実行タイムアウト機能を提供できる、OS処理実行クラス</p>
 *
 * <p>usage</p>
 * <code>
 *
 * RuntimeUtil rUtil;
 *
 * rUtil = new RuntimeUtil();
 *
 * rUtil.setTimeout(5000); //タイムアウトミリ秒の指定
 *
 * rUtil.setReadLogSleepTime(10);
 * rUtil.exec("sleep 10"); //コマンド発行
 *
 * </code>
 */

public class RuntimeUtil implements Runnable {

	/**
	 * Reader for one process stream; it dispatches on the target type, with PrintStream tested
	 * before OutputStream.
	 */
	private class RuntimeStreamThread extends Thread{
		InputStream in;
		Object obj;
		RuntimeStreamThread(InputStream in,Object out)
		{
			this.in = in;
			this.obj = out;
		}
		public void run()
		{
			if(this.obj instanceof java.io.PrintStream)
			{
				this.printProcess();
			}
			else if(this.obj instanceof StringBuilder)
			{
				this.appendProcess();
			}
			else if(this.obj instanceof java.io.OutputStream)
			{
				this.fileWriteProcess();
			}
			else
			{
				this.emptyProcess();
			}
		}

		private void printProcess()
		{
			byte[] b = new byte[1024];
			PrintStream out = (PrintStream)this.obj;
			try {
				// There is no end-of-stream exit: a -1 read just loops back to polling, so the
				// thread ends only on an exception, an interrupt, or p being null when the outer
				// loop checks it again.
				while(RuntimeUtil.this.p != null){
					while(this.in.available() <= 0){
						// This sleep is the TIMED_WAITING state that waitForDrain reads as "caught
						// up".
						Thread.sleep(readLogSleepTime);
					}
					int len;
					if((len = this.in.read(b)) != -1){
						if(out != null)out.print(new String(b,0,len));
					}
				}
			} catch (IOException | InterruptedException e)
			{}
		}

		private void appendProcess()
		{
			byte[] b = new byte[1024];
			StringBuilder sb = (StringBuilder)this.obj;
			try {
				while(RuntimeUtil.this.p != null){
					while(this.in.available() <= 0){
						Thread.sleep(readLogSleepTime);
					}
					int len;
					if((len = this.in.read(b)) != -1){
						if(sb != null)sb.append(new String(b,0,len));
					}
				}
			} catch (IOException | InterruptedException e)
			{}
		}

		private void fileWriteProcess()
		{
			byte[] b = new byte[1024];
			OutputStream out = (OutputStream)this.obj;
			try {
				while(RuntimeUtil.this.p != null){
					while(this.in.available() <= 0){
						Thread.sleep(readLogSleepTime);
					}
					int len;
					if((len = this.in.read(b)) != -1){
						if(out != null)out.write(b,0,len);
					}
				}
			} catch (IOException | InterruptedException e)
			{}
		}

		private void emptyProcess()
		{
			try {
				while(RuntimeUtil.this.p != null){
					while(this.in.available() <= 0){
						Thread.sleep(readLogSleepTime);
					}
					// Discards one byte per pass; the result of the check is not used.
					if(this.in.read() != -1){
					}
				}
			} catch (Exception e)
			{}
		}
	}


	/**
	 * th1 is the caller of execute, th2 and th3 the readers, and th4 the timeout observer;
	 * interrupt() uses all four.
	 */
	private Thread th1;
	private Thread th2;
	private Thread th3;
	private Thread th4;
	private Process p;
	/**
	 * A negative value means no timeout thread; zero or more is a limit in milliseconds.
	 */
	private int timeout=-1;
	private int readLogSleepTime=1000;
	private boolean istimeoutloop;
	private int lastExitValue=-1;

	/**
	 * Returns when t has died, or when its stream shows no available bytes and t is in
	 * TIMED_WAITING, which in the reader loops means the polling sleep. Example: with 300 bytes
	 * still buffered, available() > 0 keeps the caller sleeping readLogSleepTime ms per check
	 * until the reader has consumed them and gone back to sleep.
	 */
	private void waitForDrain(InputStream s, Thread t) throws IOException, InterruptedException {
		while(t.isAlive() && (s.available() > 0 || t.getState() != Thread.State.TIMED_WAITING)){
			Thread.sleep(readLogSleepTime);
		}
	}

	private synchronized int execute(String cmd, Object obj1,Object obj2)
		throws IOException, InterruptedException {

		InputStream in=null;
		InputStream err=null;
		int exitValue=-1;

		try
		{

			Runtime r = Runtime.getRuntime();
			p = r.exec(cmd);

			//スレッド作成
			in = p.getInputStream();
			err = p.getErrorStream();
			RuntimeStreamThread inTh = new RuntimeStreamThread(in,obj1);
			RuntimeStreamThread errTh = new RuntimeStreamThread(err,obj2);
			inTh.setName("RUNTIME-InputStream-"+inTh.getId());
			errTh.setName("RUNTIME-ErrorStream-"+errTh.getId());
			//スレッド稼動
			inTh.start();
			errTh.start();

			//タイムアウトスレッド
			if(this.timeout >= 0){
				Thread t = new Thread(this);
				t.setName("RUNTIME-TimeoutObserver-"+t.getId());
				t.start();
				this.th4 = t;
			}

			//スレッドの割り込み予約
			this.th1 = Thread.currentThread();
			this.th2 = inTh;
			this.th3 = errTh;

			exitValue=p.waitFor();
			this.lastExitValue = exitValue;

			//残りの出力を読み終えるまで待機
			this.waitForDrain(in, inTh);
			this.waitForDrain(err, errTh);
		}
		finally
		{
			//ストリームを閉じて読み込みスレッドを終了させる
			if(in != null) in.close();
	        if(err != null) err.close();

			// The observer is stopped before the readers are joined, so it cannot destroy the
			// process while execute is finishing.
			if(this.th4 != null){
				this.istimeoutloop = false;
				this.th4.interrupt();
				this.th4.join();
			}

	        if(this.th2 != null) this.th2.join();
			if(this.th3 != null) this.th3.join();

	        this.destroy();
	        // Clearing p re-enables setTimeout and makes exitValue return lastExitValue.
	        this.p=null;
		}

		return exitValue;
	}

	public int exec(String cmd, StringBuilder out, StringBuilder err)
		throws IOException, InterruptedException {
		return this.execute(cmd,out,err);
	}
	public int exec(String cmd, PrintStream out,PrintStream err)
		throws IOException, InterruptedException {
		return this.execute(cmd,out,err);
	}

	public int exec(String cmd, OutputStream out,OutputStream err)
		throws IOException, InterruptedException {
		return this.execute(cmd,out,err);
	}

	public int exec(String cmd)
		throws IOException, InterruptedException {
		return this.execute(cmd,null,null);
	}

	public int exitValue() {
		// While p is set, Process.exitValue throws IllegalThreadStateException if the process is
		// still running.
		return (this.p != null) ? this.p.exitValue() : this.lastExitValue;
	}

	public void destroy(){
		if(this.p!=null)this.p.destroy();
	}

	public void setReadLogSleepTime(int readLogSleepTime) {
		this.readLogSleepTime = readLogSleepTime;
	}

	/**
	 * 動作中のスレッドに対して割り込み
	 */
	public void interrupt(){
		if(this.th1 != null)this.th1.interrupt();
		if(this.th2 != null)this.th2.interrupt();
		if(this.th3 != null)this.th3.interrupt();
		if(this.th4 != null)
		{
			//タイムアウトチェッカーのみ終了連絡
			this.istimeoutloop = false;
			this.th4.interrupt();
		}
	}
	/**
	 * タイムアウトをミリ秒単位で指定します。
	 *
	 * 左記時間を過ぎた場合、強制的にプロセスをdestroyしタイムアウトに至ります。
	 * プロセス実行中に呼び出した場合は例外となります。
	 * @param timeout タイムアウト(ミリ秒)
	 */
	public void setTimeout(int timeout) throws Exception{
		// p is non-null only while execute runs, so the limit cannot change mid-run.
		if(p!=null)
		{
			throw new XCGLangException("exception.runtimeutil.code001");
		}
		this.timeout = timeout;
	}

	/**
	 * 【処理概要】<br>
	 * タイムアウトの監視をするThreadです。<br>
	 * この中ではプロセスの実行監視を行います。<br>
	 */
	public void run(){

		// Sleeps for the time that remains and destroys the process once timeout ms have passed.
		// Example: with timeout 3000, it sleeps 3000 and then destroys on the next pass. A timeout
		// of 0 destroys at once, and an interrupt ends the loop without destroying.
		long time = System.currentTimeMillis();
		this.istimeoutloop = true;
		while(this.istimeoutloop){
			if(this.p==null)break;
			if((System.currentTimeMillis() - time) >= this.timeout){
				this.destroy();
				break;
			}
			try{
				long a = this.timeout - (System.currentTimeMillis() - time);
				Thread.sleep((a>=0)?a:0);
			}catch(Exception e){
				break;
			}
		}
	}

}
