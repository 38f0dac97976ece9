package com.obtazo.airborne.client.network;

/**
 * Bytes to send in all and bytes sent so far.
 */
public class TransferProgress
{
	public long total;
	public long progress;
}
