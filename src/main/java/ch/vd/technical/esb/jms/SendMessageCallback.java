/*
 * Hook the listener uses to send outgoing messages such as acks.
 */
package ch.vd.technical.esb.jms;

import ch.vd.technical.esb.EsbMessage;

public interface SendMessageCallback {
	void sendMessage(EsbMessage esbMessage) throws Exception;
}
