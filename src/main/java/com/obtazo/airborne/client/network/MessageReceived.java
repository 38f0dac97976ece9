package com.obtazo.airborne.client.network;

import com.obtazo.airborne.client.network.message.Message;
import com.obtazo.airborne.client.network.message.MessageType;

/**
 * Told of each message MessageReceiver reads for the types it registered for. sourceId is the
 * receiver's server id.
 */
public interface MessageReceived
{
	void onMessageReceived(int sourceId, MessageType type, Message msg);
}
