/*
 * Enumerates the operations a job can be asked to perform, each with an index and a description.
 * Either value can be resolved back to a constant, with OPERATION_UNKNOWN as the fallback.
 */
package com.obtazo.android.biu.core.backupcore.jobrunner;

public enum OperationType {
	
	OPERATION_UNKNOWN(-1, "Unknown"),
    OPERATION_IDLE(0, "Idle"),
    OPERATION_BACKUP(1, "Backup"),
    OPERATION_RESTORE(2, "Restore"),
    OPERATION_DELETE(3, "Delete"),
    OPERATION_PEND(4, "Pend"),
    OPERATION_CANCEL(4, "Cancel"),
    OPERATION_QUERY_STATUS(6, "Query_Status"),
    OPERATION_UPDATE_RESULT_RECEIVER(7, "Update_Result_Receiver"),
    OPERATION_COUNT(8, "Count"),
    OPERATION_PREPARE(10, "parpare");
	
	private String mDescription;
	private int mIndex;
	
	private OperationType(int index, String description) {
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
	 * Returns the first constant in declaration order whose index matches; -1 and any unmatched
	 * value both give OPERATION_UNKNOWN.
	 */
	public static OperationType getOperationType(int index) {
		OperationType unknown = OPERATION_UNKNOWN;
		for (OperationType operationType : OperationType.values()) {
			if (operationType.getIndex() == index) {
				return operationType;
			}
		}
		return unknown;
	}
	
	/**
	 * Compares descriptions ignoring case, so "backup" resolves to OPERATION_BACKUP; null returns
	 * OPERATION_UNKNOWN without scanning.
	 */
	public static OperationType getOperationType(String filterTypeDescription) {
		if (filterTypeDescription == null) {
			return OPERATION_UNKNOWN;
		}
		OperationType unknown = OPERATION_UNKNOWN;
		for (OperationType operationType : OperationType.values()) {
			if (operationType.getDescription().equalsIgnoreCase(filterTypeDescription)) {
				return operationType;
			}
		}
		return unknown;
	}
}
