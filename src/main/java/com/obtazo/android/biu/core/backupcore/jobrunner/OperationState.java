/*
 * Enumerates job states, each with a numeric index and a description, and maps either value back
 * to a constant. Indexes do not follow declaration order, so both lookups scan every constant and
 * compare values.
 */
package com.obtazo.android.biu.core.backupcore.jobrunner;

import java.io.Serializable;

public enum OperationState implements Serializable{

	STATUS_UNKNOWN(0, "Unknown"),
	STATUS_PREPARING(2, "Preparing"),
	STATUS_BACKUPNOW(3, "Backupnow"),
	STATUS_START(4, "Startbyuser"),
	STATUS_STOP(10, "StopbyUser"),
	STATUS_RUNNING(5, "Running"),
	STATUS_ABORTED(8, "Aborted"),
	STATUS_SUCCESS(12, "Success"),
	STATUS_PENDING(6, "Pending");
	private static final long serialVersionUID = 1L;
	
	private String mDescription;
	private int mIndex;
	
	private OperationState(int index, String description) {
		mDescription = description;
		mIndex = index;
	}
	
	public String getDescription() {
		return mDescription;
	}
	
	public int getIndex() {
		return mIndex;
	}
	
	/**
	 * Linear scan by index; an unmatched value such as 7 yields STATUS_UNKNOWN, not null.
	 */
	public static OperationState getOperationStatus(int index) {
		OperationState unknown = STATUS_UNKNOWN;
		for (OperationState operationType : OperationState.values()) {
			if (operationType.getIndex() == index) {
				return operationType;
			}
		}
		return unknown;
	}
	
	/**
	 * Matching ignores case, so "running" gives STATUS_RUNNING; null or unmatched text gives
	 * STATUS_UNKNOWN.
	 */
	public static OperationState getOperationStatus(String filterTypeDescription) {
		if (filterTypeDescription == null) {
			return STATUS_UNKNOWN;
		}
		OperationState unknown = STATUS_UNKNOWN;
		for (OperationState operationType : OperationState.values()) {
			if (operationType.getDescription().equalsIgnoreCase(filterTypeDescription)) {
				return operationType;
			}
		}
		return unknown;
	}

}
