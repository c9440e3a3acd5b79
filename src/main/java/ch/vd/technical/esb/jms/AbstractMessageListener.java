/*
 * Base JMS listener that turns each incoming text message into an ESB message. It drops test
 * messages and strips the "internal." prefix from the queue name to get the service destination.
 * It then stamps a receive date, sends an acknowledgement through the callback, and finally hands
 * the message to the subclass's onEsbMessage. Any failure, including a non-text message, is
 * rethrown unchecked.
 */
package ch.vd.technical.esb.jms;

import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageImpl;
import ch.vd.technical.esb.marshaler.JmsMarshaler;
import ch.vd.technical.esb.store.EsbStore;
import ch.vd.technical.esb.util.EsbMessageHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractMessageListener implements MessageListener {
	private static final Logger log = LoggerFactory.getLogger(AbstractMessageListener.class);
	private final String application;
	private final String domain;
	private final EsbStore esbStore;
	/**
	 * Protected and not final, so subclasses may replace the sender after construction.
	 */
	protected SendMessageCallback callback;

	public AbstractMessageListener(String application, String domain, EsbStore esbStore, SendMessageCallback callback) {
		this.application = application;
		this.domain = domain;
		this.esbStore = esbStore;
		this.callback = callback;
	}

	public abstract void onEsbMessage(EsbMessage esbMessage) throws Exception;

	/**
	 * Réception d'un message JMS : conversion, acquittement puis {@link #onEsbMessage(EsbMessage)}.
	 */
	public void onMessage(Message message) {
		try {
			if (!(message instanceof TextMessage)) {
				throw new Exception("JMS Message must be a TextMessage");
			}
			TextMessage tm = (TextMessage) message;
			String origineDestinationName = ((Queue) tm.getJMSDestination()).getQueueName();
			EsbMessageImpl m = (EsbMessageImpl) JmsMarshaler.fromJms(tm, esbStore);
			// The raw queue name is set first, so a filtered test message is logged with the queue
			// it arrived on.
			m.setServiceDestination(origineDestinationName);
			if (filterTestMessage(m)) {
				return;
			}
			// For example, queue internal.orders gives destination orders, while a name without
			// the prefix is kept as is.
			m.setServiceDestination(ServiceDestinationHelper.resolveServiceDestination(origineDestinationName));
			m.addHeaderInternal("receiveDate", getCurrentDateAsString());
			// Null for internal messages and for acks themselves, so those get no acknowledgement.
			// The ack goes out before onEsbMessage runs.
			EsbMessage ackMessage = EsbMessageHelper.prepareAckMessage(m, origineDestinationName, application, domain);
			if (ackMessage != null) {
				callback.sendMessage(ackMessage);
			}
			onEsbMessage(m);
		}
		catch (Exception e) {
			// onMessage cannot throw checked exceptions, so every failure leaves wrapped in a
			// RuntimeException.
			throw new RuntimeException(e);
		}
	}

	/**
	 * @return true pour un message de test, qui n'est pas transmis plus loin
	 */
	protected boolean filterTestMessage(EsbMessageImpl esbMessage) {
		if (esbMessage.isTest()) {
			log.info("Test message " + esbMessage.getMessageId() + " received on " + esbMessage.getServiceDestination());
			return true;
		}
		return false;
	}

	protected String getCurrentDateAsString() {
		// Local time with milliseconds and no zone offset.
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date());
	}

	public String getApplication() {
		return application;
	}

	public String getDomain() {
		return domain;
	}

	public EsbStore getEsbStore() {
		return esbStore;
	}

	public SendMessageCallback getCallback() {
		return callback;
	}
}
