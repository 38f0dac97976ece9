package com.obtazo.airborne.client.network;

/**
 * Life of a Transfer: queued, request sent, data flowing, then finished or aborted.
 */
public enum TransferState
{
	WAITING,
	WAIT_FOR_ACK,
	TRANSFERRING,
	FINISHED,
	ABORTED
}
