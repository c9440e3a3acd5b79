/*
 * Sends ESB messages over JMS. sendMessage stamps each message with the configured application and
 * domain and builds a fresh Spring JmsTemplate on the shared connection factory. It chooses the
 * destination name, then marshals the message through a MessageCreator that uses the ESB store.
 * sendBam, sendInternal and send all funnel into sendMessage after adjusting the destination or
 * the internal flag, and createAndSendAck sends an acknowledgement only when the helper builds
 * one. application and domain must be set before any send.
 */
package ch.vd.technical.esb.jms;

import ch.vd.technical.esb.BamMessage;
import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageImpl;
import ch.vd.technical.esb.marshaler.JmsMarshaler;
import ch.vd.technical.esb.store.EsbStore;
import ch.vd.technical.esb.util.EsbMessageHelper;
import ch.vd.technical.esb.util.TechnicalConstants;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;
import org.springframework.util.Assert;

public class AbstractEsbJmsTemplate implements TechnicalConstants, EsbJmsTemplateService {
	private static final Logger LOG = LoggerFactory.getLogger(AbstractEsbJmsTemplate.class);
	protected ConnectionFactory connectionFactory;
	/**
	 * Not used when sending; kept for receive calls, where Spring's JmsTemplate treats 0 as
	 * waiting indefinitely.
	 */
	protected long receiveTimeout = 0;
	protected EsbStore esbStore;
	protected String application;
	protected String domain;
	/**
	 * A null value leaves the JmsTemplate default in place; only an explicit value is applied in
	 * sendMessage.
	 */
	protected Boolean sessionTransacted;

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	protected MessageCreator createMessageCreator(final EsbMessage esbMessage) {
		return new MessageCreator() {
			public Message createMessage(Session session) throws JMSException {
				try {
					return JmsMarshaler.toJms(esbMessage, session, esbStore);
				}
				catch (Exception e) {
					// Marshaling failures are rethrown as a JMSException carrying only the cause's
					// message text, so Spring's send surfaces them as a JMS failure.
					LOG.error("Error marshaling message", e);
					throw new JMSException("Exception sending attachment to RaftService", e.getMessage());
				}
			}
		};
	}

	public void sendMessage(EsbMessage esbMessage) throws Exception {
		// Fails fast with IllegalArgumentException before the message is touched, so nothing is
		// prepared or sent without both values.
		Assert.isTrue(application != null && domain != null, "application and domain attributs must be set");
		EsbMessageHelper.prepareMessageBeforeSend(esbMessage, application, domain);

		// A new template per send, so the transacted setting below never leaks between calls.
		JmsTemplate template = new JmsTemplate(connectionFactory);
		if (sessionTransacted != null) {
			template.setSessionTransacted(sessionTransacted);
		}
		String destinationName = getDestinationName(esbMessage);
		template.send(destinationName, createMessageCreator(esbMessage));
	}

	protected String getCurrentDateAsString() {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date());
	}

	public void setConnectionFactory(ConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}

	public EsbStore getEsbStore() {
		return esbStore;
	}

	public void setEsbStore(EsbStore esbStore) {
		this.esbStore = esbStore;
	}

	public void setReceiveTimeout(long receiveTimeout) {
		this.receiveTimeout = receiveTimeout;
	}

	public long getReceiveTimeout() {
		return receiveTimeout;
	}

	/**
	 * Regular messages also go to the audit destination, so "orders" becomes "orders,audit";
	 * internal, test and ack messages keep the bare name. The cast means only EsbMessageImpl
	 * instances can be sent.
	 */
	protected String getDestinationName(EsbMessage esbMessage) {
		String destinationName = esbMessage.getServiceDestination();
		EsbMessageImpl esbMessageImpl = (EsbMessageImpl) esbMessage;
		if (!esbMessageImpl.isInternal() && !esbMessageImpl.isTest() && !esbMessageImpl.isAck()) {
			destinationName += ",audit";
		}
		return destinationName;
	}

	public void sendBam(BamMessage bamMessage) throws Exception {
		// Overwrites any destination already on the message.
		bamMessage.setServiceDestination("bam");
		sendMessage(bamMessage);
	}

	/**
	 * The cast requires an EsbMessageImpl; marking it internal also keeps the audit suffix off its
	 * destination.
	 */
	public void sendInternal(EsbMessage esbMessage) throws Exception {
		((EsbMessageImpl) esbMessage).setInternal();
		sendMessage(esbMessage);
	}

	public void send(EsbMessage esbMessage) throws Exception {
		sendMessage(esbMessage);
	}

	/**
	 * Package-private so the receiving template can acknowledge what it read; a null from the
	 * helper means no ack is due.
	 */
	void createAndSendAck(EsbMessage esbMessage, String origineDestinationName) throws Exception {
		EsbMessage ackMessage = EsbMessageHelper.prepareAckMessage(esbMessage, origineDestinationName, application, domain);
		if (ackMessage != null) {
			sendMessage(ackMessage);
		}
	}
}
