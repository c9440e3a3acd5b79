/*
 * Adds synchronous receiving and batch sending. Each receive variant calls receiveMessage with an
 * optional selector and an internal flag. receiveMessage converts the name to a physical
 * destination and polls with a new JmsTemplate until a text message arrives or the receive times
 * out. It then unmarshals the message through the ESB store, acknowledges it, and maps its
 * destination back before returning. It returns null on timeout.
 */
package ch.vd.technical.esb.jms;

import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageImpl;
import ch.vd.technical.esb.marshaler.JmsMarshaler;
import ch.vd.technical.esb.store.EsbStore;

import java.util.Collection;

import javax.jms.ConnectionFactory;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jms.core.JmsTemplate;

public class EsbJmsTemplate extends AbstractEsbJmsTemplate {
	private static final Logger log = LoggerFactory.getLogger(EsbJmsTemplate.class);

	public EsbJmsTemplate() {
	}

	public EsbJmsTemplate(ConnectionFactory connectionFactory) {
		this.setConnectionFactory(connectionFactory);
	}

	public EsbJmsTemplate(ConnectionFactory connectionFactory, EsbStore esbStore) {
		this.setConnectionFactory(connectionFactory);
		this.setEsbStore(esbStore);
	}

	/**
	 * Sends in iteration order; an exception stops the loop, leaving earlier messages already
	 * sent.
	 */
	public void send(Collection<EsbMessage> esbMessages) throws Exception {
		for (EsbMessage currentEsbMessage : esbMessages) {
			send(currentEsbMessage);
		}
	}

	public EsbMessage receive(String destinationName) throws Exception {
		return receiveMessage(destinationName, null, false, false);
	}

	public EsbMessage receiveInternal(String destinationName) throws Exception {
		return receiveMessage(destinationName, null, false, true);
	}

	public EsbMessage receiveSelected(String destinationName, String selector) throws Exception {
		return receiveMessage(destinationName, selector, false, false);
	}

	public EsbMessage receiveSelectedInternal(String destinationName, String selector) throws Exception {
		return receiveMessage(destinationName, selector, false, true);
	}

	private EsbMessage receiveMessage(String destinationName, String messageSelector, boolean isError, boolean isInternal) throws Exception {
		// The name is converted using the internal flag before the loop; the null check inside
		// covers a null result of this conversion.
		destinationName = ServiceDestinationHelper.computeServiceDestination(destinationName, isInternal);
		Message message = null;
		EsbMessageImpl receivedMessage;
		boolean timeout;
		String origineDestinationName = null;
		// Non-text messages are consumed, logged and skipped, and the loop reads again; it ends on
		// the first text message or on a null receive (timeout).
		do {
			boolean filtered = false;
			if (destinationName == null) {
				throw new Exception("Please set destinationName");
			}
			JmsTemplate template = new JmsTemplate(connectionFactory);
			template.setReceiveTimeout(receiveTimeout);
			if (messageSelector != null) {
				message = template.receiveSelected(destinationName, messageSelector);
			}
			else {
				message = template.receive(destinationName);
			}
			timeout = message == null;
			if (message != null) {
				if (message instanceof TextMessage) {
					TextMessage tm = (TextMessage) message;
					// Assumes a queue destination; a message from a topic fails this cast.
					origineDestinationName = ((Queue) tm.getJMSDestination()).getQueueName();
					EsbMessageImpl m = (EsbMessageImpl) JmsMarshaler.fromJms(tm, esbStore);
					// Records the physical queue the message actually came from, which the ack
					// below needs.
					m.setServiceDestination(origineDestinationName);
					m.addHeaderInternal("receiveDate", getCurrentDateAsString());
					receivedMessage = m;
				}
				else {
					log.warn("Thrown non text message with messageId = " + message.getJMSMessageID());
					receivedMessage = null;
				}
			}
			else {
				receivedMessage = null;
			}
		}
		while (receivedMessage == null && !timeout);
		if (receivedMessage != null) {
			// No ack for internal messages or when reading the audit destination itself.
			if (!receivedMessage.isInternal() && !"audit".equals(destinationName)) {
				createAndSendAck(receivedMessage, origineDestinationName);
			}
			// Maps the physical queue name back only after the ack has used it.
			receivedMessage.setServiceDestination(ServiceDestinationHelper.resolveServiceDestination(receivedMessage.getServiceDestination()));
		}
		return receivedMessage;
	}


	/**
	 * Takes a primitive, so once called the inherited Boolean is never null and is always applied
	 * when sending.
	 */
	public void setSessionTransacted(boolean sessionTransacted) {
		this.sessionTransacted = sessionTransacted;
	}

}
