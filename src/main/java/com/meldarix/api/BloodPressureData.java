package com.meldarix.api;

/**
 * One blood pressure reading: systolic, diastolic and pulse, and the irregular heartbeat flag
 * (1 when the monitor saw one, else 0).
 */
public class BloodPressureData {

	private final int sbp;
	private final int dbp;
	private final int pulse;
	private final int ih;

	/**
	 * Systolic comes first here. The app's onReceiveMeasurementData takes diastolic first.
	 */
	public BloodPressureData(int sbp, int dbp, int pulse, int ih) {
		this.sbp = sbp;
		this.dbp = dbp;
		this.pulse = pulse;
		this.ih = ih;
	}

	public int getSbp() {
		return sbp;
	}

	public int getDbp() {
		return dbp;
	}

	public int getPulse() {
		return pulse;
	}
}
