package com.obtazo.airborne.client.util;

/**
 * Told of the message broadcasts by ABMessageReceiver. The first argument is always the server
 * id.
 */
public interface IABMessageNotify
{
	void onTextMessage(int serverID, int commandId, String commandData);

	void onProgressMessage(int serverID, int id, long min, long max, long progress);

	void onApplicationChecked(int serverID, int neroAppID, boolean result);

	void onApplicationStarted(int serverID, int neroAppID, boolean succeed, int resultCode);

	void onTransferRequest(int serverID, int transferID, String transferName, String contentType, long size);

	void onTransferData(int serverID, int transferID, long offset, int len, byte[] stream);
}
