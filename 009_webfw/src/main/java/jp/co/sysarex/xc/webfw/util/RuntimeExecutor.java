/*
 * Runs an OS command through Runtime.exec and copies its standard output and standard error on two
 * reader threads into a PrintStream, StringBuilder or OutputStream, or discards them when the
 * target has none of those types. execute is synchronized, so one instance runs one command at a
 * time. After waitFor it clears isExecute, joins both readers, closes the streams, stops the
 * optional timeout thread and destroys the process. The timeout thread runs this object's own run
 * method, which destroys the process once timeout milliseconds have passed. The readers, the
 * timeout thread and exitValue all read the shared fields p and isExecute.
 */
package jp.co.sysarex.xc.webfw.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import jp.co.sysarex.xc.webfw.exception.XCGLangException;

/**
 * <p>Description: RuntimeExecutorクラスは、
 * 実行タイムアウト機能を提供できる、OS処理実行クラス</p>
 *
 * <p>usage</p>
 * <code>
 *
 * RuntimeExecutor executer;
 *
 * executer = new RuntimeExecutor();
 *
 * executer.setTimeout(5000); //タイムアウトミリ秒の指定
 *
 * executer.setReadLogSleepTime(10);
 * executer.exec("sleep 10"); //コマンド発行
 *
 * </code>
 *
 * <p>
 * 標準出力・標準エラーはそれぞれ別スレッドで読み込まれ、
 * 指定された出力先(PrintStream, StringBuilder, OutputStream)に書き出される。<br>
 * プロセス終了後は読み込みスレッドの終了を待ってからストリームを閉じる。
 * </p>
 */

public class RuntimeExecutor implements Runnable {

	/**
	 * Reader for one process stream; run dispatches on the target's runtime type, testing
	 * PrintStream before OutputStream, so a PrintStream always takes the print path.
	 */
	private class RuntimeStreamThread extends Thread{
		InputStream in;
		Object obj;
		RuntimeStreamThread(InputStream in,Object out)
		{
			this.in = in;
			obj = out;
		}
		public void run()
		{
			if(obj instanceof java.io.PrintStream)
			{
				printProcess();
			}
			else if(obj instanceof StringBuilder)
			{
				appendProcess();
			}
			else if(obj instanceof java.io.OutputStream)
			{
				fileWriteProcess();
			}
			else
			{
				emptyProcess();
			}
		}

		private void printProcess()
		{
			byte[] b = new byte[1024];
			PrintStream out = (PrintStream)obj;
			try {
				while(p!=null){
					// Polls available() every readLogSleepTime ms so read never blocks while the
					// process is quiet; once isExecute turns false the wait breaks off and read is
					// tried anyway, draining whatever is left.
					while(in.available()<=0){
						Thread.sleep(readLogSleepTime);
						if(isExecute==false)
						{
							//途中終了の場合
							break;
						}
					}
					int len;
					// A -1 read ends the thread only when isExecute is already false; before that
					// the outer loop keeps polling for as long as p is set.
					if((len=in.read(b))!=-1){
						if(out!=null)out.print(new String(b,0,len));
					}else{
						if(isExecute==false){
							//自然終了
							return;
						}
					}
				}
			} catch (IOException | InterruptedException e)
			{}
		}
		private void appendProcess()
		{
			byte[] b = new byte[1024];
			StringBuilder sb = (StringBuilder)obj;
			try {
				while(p!=null){
					// Same polling scheme as printProcess, appending each chunk to the
					// StringBuilder.
					while(in.available()<=0){
						Thread.sleep(readLogSleepTime);
						if(isExecute==false)
						{
							//途中終了の場合
							break;
						}
					}
					int len;
					if((len=in.read(b))!=-1){
						if(sb!=null)sb.append(new String(b,0,len));
					}else{
						if(isExecute==false){
							//自然終了
							return;
						}
					}
				}
			} catch (IOException | InterruptedException e)
			{}
		}

		private void fileWriteProcess()
		{
			byte[] b = new byte[1024];
			OutputStream out = (OutputStream)obj;
			try {
				while(p!=null){
					// Same polling scheme, writing raw bytes to the OutputStream without flushing
					// it.
					while(in.available()<=0){
						Thread.sleep(readLogSleepTime);
						if(isExecute==false)
						{
							//途中終了の場合
							break;
						}
					}
					int len;
					if((len=in.read(b))!=-1){
						if(out!=null)out.write(b,0,len);
					}else{
						if(isExecute==false){
							//自然終了
							return;
						}
					}
				}
			} catch (IOException | InterruptedException e)
			{}
		}

		private void emptyProcess()
		{
			try {
				while(p!=null){
					while(in.available()<=0){
						Thread.sleep(readLogSleepTime);
						if(isExecute==false)
						{
							//途中終了の場合
							break;
						}
					}
					// Discards one byte per pass and returns only on end of stream once isExecute
					// is false.
					if(in.read()==-1 && isExecute==false)
					{
							//自然終了
							return;
					}
				}
			} catch (Exception e)
			{}
		}
	}


	/**
	 * Kept so interrupt() can reach every thread of a run: th1 is the caller of execute, th2 and
	 * th3 the stdout and stderr readers, and th4 the timeout observer.
	 */
	private Thread th1;
	private Thread th2;
	private Thread th3;
	private Thread th4;
	private Process p;
	/**
	 * A negative value starts no observer; zero or more is a limit in milliseconds, and 0 destroys
	 * the process on the observer's first check.
	 */
	private int timeout=-1;
	/**
	 * Sleep in milliseconds between available() checks in the reader loops.
	 */
	private int readLogSleepTime=1000;
	private boolean istimeoutloop;
	/**
	 * True while execute runs; the readers stop when this is false and their stream has reached
	 * its end.
	 */
	private boolean isExecute;
	/**
	 * Holds the exit code after p is cleared so that exitValue() can still answer; it is -1 until
	 * a run finishes.
	 */
	private int lastExitValue=-1;


	private synchronized int execute(String cmd, Object obj1,Object obj2)
		throws IOException, InterruptedException {

		isExecute = true;
		lastExitValue = -1;
		InputStream in=null;
		InputStream err=null;
		int exitValue=-1;

		try
		{

			Runtime r = Runtime.getRuntime();
			// p is set before the readers start, because their loops run only while p is non-null.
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
			if(timeout>=0){
				Thread t = new Thread(this);
				t.setName("RUNTIME-TimeoutObserver-"+t.getId());
				t.start();
				th4 = t;
			}

			//スレッドの割り込み予約
			th1 = Thread.currentThread();
			th2 = inTh;
			th3 = errTh;

			// Blocks until the process ends, either on its own or after the timeout thread
			// destroys it.
			exitValue=p.waitFor();
			lastExitValue = exitValue;
		}
		finally
		{
			//正常終了時は終了状態にしてスレッドが終了するまで待つ
			isExecute = false;
			if(th2 != null) th2.join();
			if(th3 != null) th3.join();

			// Closed only after the readers have been joined, so all output has already been
			// copied.
			if(in != null) in.close();
	        if(err != null) err.close();

			if(th4!=null){
				// Clearing the flag and interrupting the observer's sleep, then joining it, makes
				// sure no destroy fires after execute has returned.
				istimeoutloop = false;
				th4.interrupt();
				th4.join();
			}
	        destroy();
	        // Clearing p lets setTimeout run again and makes exitValue fall back to lastExitValue.
	        p=null;
		}

		return exitValue;
	}

	public int exec(String cmd, StringBuilder out, StringBuilder err)
		throws IOException, InterruptedException {
		return execute(cmd,out,err);
	}
	public int exec(String cmd, PrintStream out,PrintStream err)
		throws IOException, InterruptedException {
		return execute(cmd,out,err);
	}

	public int exec(String cmd, OutputStream out,OutputStream err)
		throws IOException, InterruptedException {
		return execute(cmd,out,err);
	}

	public int exec(String cmd)
		throws IOException, InterruptedException {
		return execute(cmd,null,null);
	}

	public int exitValue() {
		// p is read once into a local, so a concurrent clear cannot null it between the check and
		// the call; Process.exitValue throws IllegalThreadStateException while the process is
		// still running.
		Process proc = p;
		if(proc==null) return lastExitValue;
		return proc.exitValue();
	}

	public void destroy(){
		if(p!=null)p.destroy();
	}

	public void setReadLogSleepTime(int readLogSleepTime) {
		this.readLogSleepTime = readLogSleepTime;
	}

	/**
	 * 動作中のスレッドに対して割り込み
	 */
	public void interrupt(){
		if(th1!=null)th1.interrupt();
		if(th2!=null)th2.interrupt();
		if(th3!=null)th3.interrupt();
		if(th4!=null)
		{
			//タイムアウトチェッカーのみ終了連絡
			istimeoutloop = false;
			th4.interrupt();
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
		// p is non-null only while execute runs, so changing the limit mid-run is refused.
		if(p!=null){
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

		// Sleeps for the time that remains, then destroys the process. Example: timeout 5000
		// sleeps 5000 on the first pass, and the next pass sees at least 5000 elapsed and
		// destroys. An interrupt or a cleared istimeoutloop exits without destroying.
		long time = System.currentTimeMillis();
		istimeoutloop = true;
		while(istimeoutloop){
			if(p==null)break;
			if((System.currentTimeMillis() - time) >= timeout){
				destroy();
				break;
			}
			try{
				long a = timeout - (System.currentTimeMillis() - time);
				Thread.sleep((a>=0)?a:0);
			}catch(Exception e){
				break;
			}
		}
	}

}
