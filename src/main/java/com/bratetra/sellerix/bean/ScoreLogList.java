/*
 * Carries a list of ScoreLog entries and an integral_count kept as a primitive long. The count
 * therefore reads 0 rather than null when unset, unlike the Long in MemberCardBean.
 */
package com.bratetra.sellerix.bean;

import java.util.ArrayList;

public class ScoreLogList extends BaseBean {
	ArrayList<ScoreLog> logs = new ArrayList<ScoreLog>();
	long integral_count;

	public ArrayList<ScoreLog> getLogs() {
		return logs;
	}

	public void setLogs(ArrayList<ScoreLog> logs) {
		this.logs = logs;
	}

	public long getIntegral_count() {
		return integral_count;
	}

	public void setIntegral_count(long integral_count) {
		this.integral_count = integral_count;
	}

}
