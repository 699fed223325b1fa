/*
 * Records timings of repeated processing runs. A caller gets a pending TimeStatus from
 * initTimeStatus, sets its CPU and disk marks, and then calls saveTimeStatus. That call closes the
 * status, adds its durations to running totals, and stores a copy at the head of a list that never
 * holds more than ten entries. The pending tempStatus links the two calls: initTimeStatus must
 * come first, because saveTimeStatus with nothing pending records nothing. getSectionUseRate and
 * getRecentTimeStatus only read the kept list.
 */
package jp.co.sysarex.process;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.commons.lang3.SerializationUtils;

public class ProcessTimeStatus {

	/**
	 * Counts every saved status and is never reset, so it keeps growing after the list stops at
	 * ten entries.
	 */
	private int count = 0;
	private long startTm = 0;
	private int cycleTm = 0;
	private int runHour = -1;
	private int runMinutes = -1;
	private long totalCpuTm = 0;
	private long totalDiskTm = 0;
	private long totalNetworkTm = 0;
	private ArrayList<TimeStatus> timeList = new ArrayList<TimeStatus>();

	/**
	 * Measurement opened by initTimeStatus and not yet saved; null means none is open.
	 */
	private TimeStatus tempStatus = null;

	public ProcessTimeStatus() {

	}

	public int getCount() {
		return count;
	}

	public long getStartTm() {
		return startTm;
	}

	public void setStartTm(long startTm) {
		this.startTm = startTm;
	}

	public int getCycleTm() {
		return cycleTm;
	}

	public void setCycleTm(int cycleTm) {
		this.cycleTm = cycleTm;
	}

	public int getRunHour() {
		return runHour;
	}

	public void setRunHour(int runHour) {
		this.runHour = runHour;
	}

	public int getRunMinutes() {
		return runMinutes;
	}

	public void setRunMinutes(int runMinutes) {
		this.runMinutes = runMinutes;
	}

	public void setRunTime(int runHour, int runMinutes) {
		this.runHour = runHour;
		this.runMinutes = runMinutes;
	}

	public long getTotalCpuTm() {
		return totalCpuTm;
	}

	public long getTotalDiskTm() {
		return totalDiskTm;
	}

	public long getTotalNetworkTm() {
		return totalNetworkTm;
	}

	public TimeStatus initTimeStatus() {
		// Calling again before saving returns the same object and keeps its first start time.
		if (tempStatus == null) {
			tempStatus = new TimeStatus();
			tempStatus.startTm = System.currentTimeMillis();
		}
		return tempStatus;
	}

	public void saveTimeStatus() {
		if (tempStatus != null) {
			// An end time the caller already set is kept; zero means the end is stamped now.
			if (tempStatus.endTm == 0) {
				tempStatus.endTm = System.currentTimeMillis();
			}
			// The deep copy means later changes through the reference returned by initTimeStatus
			// do not alter the stored entry.
			TimeStatus saveStatus = (TimeStatus) SerializationUtils.clone(tempStatus);
			long cpuTm = saveStatus.cpuTmEnd - saveStatus.cpuTmStart;
			long diskTm = saveStatus.diskTmEnd - saveStatus.diskTmStart;
			// Network time is whatever elapsed time remains after CPU and disk time: 500 ms
			// elapsed, 200 CPU and 100 disk gives 200.
			long networkTm = tempStatus.endTm - tempStatus.startTm - (cpuTm + diskTm);
			totalCpuTm += cpuTm;
			totalDiskTm += diskTm;
			totalNetworkTm += networkTm;
			// Newest entry goes to index 0, so the oldest is always last.
			timeList.add(0, saveStatus);
			count++;
			// On the eleventh save the list holds 11 entries, and index 10 is the oldest, which is
			// dropped.
			if (count > 10) {
				timeList.remove(10);
			}
		}
		tempStatus = null;
	}

	/**
	 * Percentage of the available cycle time that the kept entries spent running: cycleTm 1000
	 * with 4 entries totalling 1000 ms gives 1000 / 4000 * 100 = 25.0. Returns 0 when cycleTm is
	 * zero or nothing is saved.
	 */
	public double getSectionUseRate() {
		double rate = 0;
		if (cycleTm != 0 && timeList.size() != 0) {
			long cycle = cycleTm * timeList.size();
			double procTime = 0;
			ArrayList<TimeStatus> temp = new ArrayList<TimeStatus>(timeList);
			for (TimeStatus time : temp) {
				procTime += time.endTm - time.startTm;
			}
			rate = (procTime / cycle) * 100;
		}
		// Rounds to two decimals: 33.3333 becomes 3333 / 100.00 = 33.33.
		return Math.round(rate * 100) / 100.00d;
	}

	public TimeStatus getRecentTimeStatus() {
		TimeStatus status = timeList.isEmpty() ? null : timeList.get(0);
		// Returns a copy of the newest entry, or an all-zero TimeStatus when none is saved, so the
		// result is never null.
		return (status != null) ? (TimeStatus) SerializationUtils.clone(status) : new TimeStatus();
	}

	/**
	 * Returns the running total, the same value as getTotalDiskTm.
	 */
	public long getRecentDiskTm() {
		return totalDiskTm;
	}

	/**
	 * Returns the running total, the same value as getTotalNetworkTm.
	 */
	public long getRecentNetworkTm() {
		return totalNetworkTm;
	}

	/********************************************************
	 * SerializationUtils.clone で複製するため Serializable を実装。
	 ********************************************************/
	public static class TimeStatus implements Serializable {

		/**
		 * startTm and endTm are set from System.currentTimeMillis by the enclosing class unless
		 * the caller sets them; the other marks come only from the caller.
		 */
		private long startTm = 0;
		private long endTm = 0;

		private long cpuTmStart = 0;
		private long cpuTmEnd = 0;

		private long diskTmStart = 0;
		private long diskTmEnd = 0;

		/**
		 * getNetworkTm does not read these two fields; it works out network time as a remainder.
		 */
		private long networkTmStart = 0;
		private long networkTmEnd = 0;

		public long getStartTm() {
			return startTm;
		}

		public void setStartTm(long startTm) {
			this.startTm = startTm;
		}

		public long getEndTm() {
			return endTm;
		}

		public void setEndTm(long endTm) {
			this.endTm = endTm;
		}

		public long getCpuTmStart() {
			return cpuTmStart;
		}

		public void setCpuTmStart(long cpuTmStart) {
			this.cpuTmStart = cpuTmStart;
		}

		public long getCpuTmEnd() {
			return cpuTmEnd;
		}

		public void setCpuTmEnd(long cpuTmEnd) {
			this.cpuTmEnd = cpuTmEnd;
		}

		public long getDiskTmStart() {
			return diskTmStart;
		}

		public void setDiskTmStart(long diskTmStart) {
			this.diskTmStart = diskTmStart;
		}

		public long getDiskTmEnd() {
			return diskTmEnd;
		}

		public void setDiskTmEnd(long diskTmEnd) {
			this.diskTmEnd = diskTmEnd;
		}

		public long getNetworkTmStart() {
			return networkTmStart;
		}

		public void setNetworkTmStart(long networkTmStart) {
			this.networkTmStart = networkTmStart;
		}

		public long getNetworkTmEnd() {
			return networkTmEnd;
		}

		public void setNetworkTmEnd(long networkTmEnd) {
			this.networkTmEnd = networkTmEnd;
		}

		public long getProcessTm() {
			return endTm - startTm;
		}

		public long getCpuTm() {
			return cpuTmEnd - cpuTmStart;
		}

		public long getDiskTm() {
			return diskTmEnd - diskTmStart;
		}

		/**
		 * Same remainder formula that saveTimeStatus adds to totalNetworkTm.
		 */
		public long getNetworkTm() {
			return getProcessTm() - getCpuTm() - getDiskTm();
		}

		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("processTm : " + getProcessTm() + "  ");
			sb.append("cpuTm : " + getCpuTm() + "  ");
			sb.append("diskTm : " + getDiskTm() + "  ");
			sb.append("networkTm : " + getNetworkTm() + "  ");
			return sb.toString();
		}
	}

}
