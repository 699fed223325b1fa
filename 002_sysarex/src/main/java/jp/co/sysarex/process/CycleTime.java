/*
 * Decides when a periodic job is next due by keeping an expiry time in epoch milliseconds. A cycle
 * time other than -1 re-arms the expiry that many milliseconds ahead. A cycle time of -1 arms it
 * for the next occurrence of a fixed hour and minute of the day, in the system time zone. Callers
 * poll checkExpire and call updateExpire after running. immediate makes the next poll report
 * expiry. A cycle time of 0 marks event-driven use, where checkExpire never reports expiry and
 * isEventWait returns true.
 */
package jp.co.sysarex.process;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * サイクル(周期)時間管理クラス<br>
 * 
 */
public class CycleTime {
	private boolean isImmediateFlg = false;
	private int cycleTm = 1000;
	private int cycleRunHour = -1;
	private int cycleRunMinutes = -1;
	
	/**
	 * This initializer uses the default 1000 ms before any constructor runs, and both constructors
	 * then overwrite it through updateExpire.
	 */
	private long expireTm = System.currentTimeMillis() + cycleTm;
	
	/**
	 * CycleTimeクラスのコンストラクタ<br>
	 * @param cycleTm サイクル(周期)時間
	 */
	public CycleTime( int cycleTm ) {
		this.cycleTm = cycleTm;
		updateExpire();
	}
	
	
	/**
	 * CycleTimeクラスのコンストラクタ<br>
	 * @param cycleTm サイクル(周期)時間
	 */
	public CycleTime( int cycleTm, int cycleRunHour, int cycleRunMinutes ) {
		this.cycleTm = cycleTm;
		this.cycleRunHour = cycleRunHour;
		this.cycleRunMinutes = cycleRunMinutes;
		updateExpire();
	}
	
	/**
	 * 有効期間(サイクル時間)を更新する<br>
	 * (サイクル時間が-1の場合には、指定時刻までの時間差分を計算)
	 */	
	public void updateExpire(){
		if( cycleTm != -1 ) {
			//通常のサイクル時間での稼働
			this.expireTm = System.currentTimeMillis() + this.cycleTm;
		}else {
			//定刻時間での稼働
			//現在日時を取得
			long currentTm = System.currentTimeMillis();
			LocalDateTime checkTm = toLocalDateTime( new Date( currentTm ) );
			LocalDateTime nextTm = checkTm.truncatedTo( ChronoUnit.MINUTES );
			// For example, at 09:00:20 with hour 10 and minute 30, nextTm is 10:30:00 today, so
			// the expiry lands 1 h 29 min 40 s ahead. At 10:30:15 the target has already passed,
			// so it moves to tomorrow.
			nextTm = nextTm.withHour( cycleRunHour );
			nextTm = nextTm.withMinute( cycleRunMinutes );
			
			if( checkTm.isAfter( nextTm ) ) {
				//設定時刻を過ぎている場合には、次回実行を１日後にする
				nextTm = nextTm.plusDays(1);
			}
			
			Duration summerVacationDuration = Duration.between( checkTm, nextTm );
			long addTm = summerVacationDuration.toMillis();
			
			this.expireTm = System.currentTimeMillis() + addTm;
		}
		isImmediateFlg = false;
	}
	
	/**
	 * 有効期間を更新する
	 * @param delayTime 次回実行遅延時間
	 */
	public void updateExpire( Integer delayTime ) {
		if( delayTime != null ) {
			this.expireTm = System.currentTimeMillis() + delayTime;
			isImmediateFlg = false;
		}else {
			updateExpire();
		}
	}
	
	/**
	 * データ取得即時フラグ
	 */
	public void immediate() {
		//次回実行を最速に設定
		isImmediateFlg = true;
		// Setting the expiry one millisecond in the past makes the next checkExpire see expireTm
		// <= now.
		expireTm = System.currentTimeMillis() - 1L;
	}
	
	/**
	 * 即時実行設定であるかどうか
	 * @return true：即時実行設定、false：通常動作
	 */
	public boolean isImmediate() {
		return isImmediateFlg;
	}
	

	/**
	 * 期限切れチェックを行う
	 * @return true：期限切れ、false：期限切れでない
	 */
	public boolean checkExpire() {
		if( cycleTm == 0 ) {
			//0の場合にはイレギュラーで本クラスを使用しない
			return false;
		}
		
		if( this.expireTm <= System.currentTimeMillis() ) {
			return true;
		}
		return false;
	}
	
	/**
	 * イベント待ち動作であるかどうか(サイクル時間が0の場合)
	 * @return true：イベント待ち、false：周期動作
	 */
	public boolean isEventWait() {
		if( cycleTm == 0 ) {
			return true;
		}
		return false;
	}
	
	/**
	 * 日時型変換メソッド(型互換調整用)
	 * @param date Date
	 * @return LocalDateTime
	 */
	private LocalDateTime toLocalDateTime(Date date) {
	    Instant instant = date.toInstant();
	    return LocalDateTime.ofInstant( instant, ZoneId.systemDefault() );
	}
}
