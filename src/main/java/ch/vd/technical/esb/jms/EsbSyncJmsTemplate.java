package ch.vd.technical.esb.jms;

import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageImpl;
import ch.vd.technical.esb.marshaler.JmsMarshaler;
import ch.vd.technical.esb.util.EsbMessageHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.command.ActiveMQQueue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.SessionCallback;

/**
 * Synchronous request/reply over JMS: each call tags its message with a fresh correlation id,
 * registers a lock under that id, then blocks until the listener on the replyTo queue hands over
 * the matching reply or the timeout expires.
 */
public class EsbSyncJmsTemplate extends AbstractEsbJmsTemplate implements InitializingBean, DisposableBean, MessageListener, SendMessageCallback {

	private static final Logger LOG = LoggerFactory.getLogger(EsbSyncJmsTemplate.class);

	/*
	 * Correlation header
	 */
	public static final String ESB_SYNC_CORRELATION_ID = "syncUid";

	/**
	 * Header holding the cluster id of the sync caller, used as JMS selector on the reply queue
	 */
	public static final String ESB_SYNC_CLUSTER_ID = "syncClusterId";

	/**
	 * See {@link #setReplyTo(String)}
	 */
	private String replyTo = null;

	/**
	 * See {@link #setClusterId(String)}
	 */
	private String clusterId = null;

	/**
	 * Cache of waiting answer correlation ids
	 */
	private Map<String, MessageLock> waitingLocks = Collections.synchronizedMap(new HashMap<String, MessageLock>());

	/**
	 * Listener container receiving the reply messages
	 */
	private EsbMessageListenerContainer listenerContainer = null;

	/**
	 * Optional listener notified of the received messages for which no caller is waiting
	 */
	private EsbMessageListener esbMessageListener = null;

	/**
	 * Parallel listeners
	 */
	private int concurrentConsumers = 1;

	public EsbMessageListener getEsbMessageListener() {
		return esbMessageListener;
	}

	public void setEsbMessageListener(EsbMessageListener esbMessageListener) {
		this.esbMessageListener = esbMessageListener;
	}

	/**
	 * Only valid between afterPropertiesSet and destroy, since listenerContainer is null outside
	 * that span.
	 */
	public void start() {
		listenerContainer.start();
	}

	public void afterPropertiesSet() throws Exception {
		// instanciation du listener, outil de reception des message ESB
		listenerContainer = new EsbMessageListenerContainer();
		listenerContainer.setConnectionFactory(connectionFactory);
		if (clusterId != null) {
			// Several callers can share one replyTo queue; with clusterId "A" the selector is
			// syncClusterId = 'A', so only replies carrying that header are consumed here.
			listenerContainer.setMessageSelector(ESB_SYNC_CLUSTER_ID + " = '" + clusterId + "'");
		}
		listenerContainer.setDestinationName(replyTo);
		listenerContainer.setMessageListener(this);
		listenerContainer.setSessionTransacted(true);
		listenerContainer.setConcurrentConsumers(getConcurrentConsumers());
		if (esbMessageListener != null) {
			// A listener can be bound to a single template: it must have no callback yet, or
			// already this one.
			if (esbMessageListener.getCallback() != null && esbMessageListener.getCallback() != this) {
				throw new IllegalArgumentException("esbMessageListener should not have an esbtemplate already defined");
			} else {
				esbMessageListener.setCallback(this);
			}
		}
		// Called last so the container is initialised with every property set above.
		listenerContainer.afterPropertiesSet();
	}

	public void destroy() throws Exception {
		// After this no reply is received, so any pending or later invoke can only end by timeout.
		listenerContainer.destroy();
		listenerContainer = null;
	}

	public EsbMessage invoke(final EsbMessage esbMessage) throws Exception {
		return invoke(esbMessage, receiveTimeout);
	}

	public EsbMessage invoke(final EsbMessage esbMessage, final long timeout) throws Exception {
		// on ajoute le header custom d'identification du client sync, utilise
		// par le listener pour retourner
		// la reponse au bon appelant
		final String replyId = UUID.randomUUID().toString();
		((EsbMessageImpl) esbMessage).addHeaderInternal(ESB_SYNC_CORRELATION_ID, replyId);
		// Set only with a clusterId, matching the selector built in afterPropertiesSet.
		if (clusterId != null) {
			((EsbMessageImpl) esbMessage).addHeaderInternal(ESB_SYNC_CLUSTER_ID, clusterId);
		}

		((EsbMessageImpl) esbMessage).addHeaderInternal("esbClientTimeout", Long.toString(timeout));

		// On force le forwarding automatique vers notre queue de callback
		String serviceReplyTo = esbMessage.getServiceReplyTo() != null ? esbMessage.getServiceReplyTo() : getReplyTo();
		// An existing serviceReplyTo is kept; only replies that arrive on replyTo are matched to
		// the waiting caller.
		esbMessage.setServiceReplyTo(serviceReplyTo);

		// Preaparation standard du message, en fonction des indication
		// applicative, header stantard, domaine, etc..
		EsbMessageHelper.prepareMessageBeforeSend(esbMessage, application, domain);

		// instanciation du template Spring sans transaction
		final JmsTemplate template = new JmsTemplate(connectionFactory);
		// Not transacted, so the send is delivered at once and the reply can come while this
		// thread waits.
		template.setSessionTransacted(false);

		EsbMessage reply = template.execute(new SessionCallback<EsbMessage>() {

			@Override
			public EsbMessage doInJms(Session session) throws JMSException {
				EsbMessage receivedMessage = null;
				// false resolves a queue, not a topic.
				Destination dest = template.getDestinationResolver().resolveDestinationName(session, getDestinationName(esbMessage), false);
				MessageProducer producer = session.createProducer(dest);

				try {
					// preparation du lock permettant d'etre notifie de reception du message
					MessageLock myLock = new MessageLock();
					// Registered before sending, so even an immediate reply finds the lock.
					waitingLocks.put(replyId, myLock);

					LOG.debug("sending " + esbMessage.getMessageId() + " to " + esbMessage.getServiceDestination());
					producer.send(dest, JmsMarshaler.toJms(esbMessage, session, esbStore));

					receivedMessage = waitSyncResponse(timeout, replyId, myLock);
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure, timeout excluded, is rethrown as a JMSException with the cause
					// linked.
					JMSException ex = new JMSException("Erreur à la reception d'un message JMS");
					ex.setLinkedException(e);
					throw ex;
				}
				return receivedMessage;
			}
		}, true);

		return reply;
	}

	/**
	 * Envoi de plusieurs ESBMessages d'un coup dans une seule transaction. Attention, le serviceReplyTo est celui du template
	 * ({@link #getReplyTo()}) et ne peut être change.
	 *
	 * @param esbMessages
	 *            les ESBMessages a envoyer
	 * @param serviceDestination
	 *            le service de destination
	 * @param serviceReplyTo
	 *            sera ignore. On utilise le callback du template
	 * @return la reponse recue, ou null si le delai d'attente est depasse
	 * @throws Exception
	 */
	public EsbMessage invoke(final Collection<EsbMessage> esbMessages, final String serviceDestination, final String serviceReplyTo) throws Exception {
		// serviceReplyTo is ignored; replies always go to getReplyTo().
		return invoke(esbMessages, serviceDestination, serviceReplyTo, getReceiveTimeout());
	}

	/**
	 * Envoi de plusieurs ESBMessages d'un coup dans une seule transaction. Attention, le serviceReplyTo est celui du template
	 * ({@link #getReplyTo()}) et ne peut être change.
	 *
	 * @param esbMessages
	 *            les ESBMessages a envoyer
	 * @param serviceDestination
	 *            le service de destination
	 * @return la reponse recue, ou null si le delai d'attente est depasse
	 * @throws Exception
	 */
	public EsbMessage invoke(final Collection<EsbMessage> esbMessages, final String serviceDestination) throws Exception {
		return invoke(esbMessages, serviceDestination, getReplyTo(), getReceiveTimeout());
	}

	/**
	 * Envoi de plusieurs ESBMessages d'un coup dans une seule transaction. Attention, le serviceReplyTo est celui du template
	 * ({@link #getReplyTo()}) et ne peut être change.
	 *
	 * @param esbMessages
	 *            les ESBMessages a envoyer
	 * @param serviceDestination
	 *            le service de destination
	 * @param serviceReplyTo
	 *            sera ignore
	 * @param timeout
	 *            le délai d'attente max en millisecondes
	 * @return la reponse recue, ou null si le delai d'attente est depasse
	 * @throws Exception
	 */
	public EsbMessage invoke(final Collection<EsbMessage> esbMessages, final String serviceDestination, final String serviceReplyTo, final long timeout)
			throws Exception {
		// serviceReplyTo is dropped here.
		return invoke(esbMessages, serviceDestination, timeout);
	}

	/**
	 * Envoi de plusieurs ESBMessages d'un coup dans une seule transaction. Attention, le serviceReplyTo est celui du template
	 * ({@link #getReplyTo()}) et ne peut être change.
	 *
	 * @param esbMessages
	 *            les ESBMessages a envoyer
	 * @param serviceDestination
	 *            le service de destination
	 * @param timeout
	 *            le délai d'attente max en millisecondes
	 * @return la reponse recue, ou null si le delai d'attente est depasse
	 * @throws Exception
	 */
	public EsbMessage invoke(final Collection<EsbMessage> esbMessages, final String serviceDestination, final long timeout) throws Exception {
		// One correlation id for the whole batch: the first reply wakes the caller, and later ones
		// go to esbMessageListener, if any.
		final String replyId = UUID.randomUUID().toString();
		// affectation et preparation des ESBMessage
		String destinationTmp = null;
		for (EsbMessage esbMessage : esbMessages) {
			// Overrides any replyTo and destination already set on each message.
			esbMessage.setServiceReplyTo(getReplyTo());

			esbMessage.setServiceDestination(serviceDestination);

			if (clusterId != null) {
				((EsbMessageImpl) esbMessage).addHeaderInternal(ESB_SYNC_CLUSTER_ID, clusterId);
			}
			((EsbMessageImpl) esbMessage).addHeaderInternal(ESB_SYNC_CORRELATION_ID, replyId);
			((EsbMessageImpl) esbMessage).addHeaderInternal("esbClientTimeout", Long.toString(timeout));

			// Preaparation standard du message, en fonction des indication
			// applicative, header stantard, domaine, etc..
			EsbMessageHelper.prepareMessageBeforeSend(esbMessage, application, domain);
			// Every message has the same serviceDestination, so the first one gives the queue;
			// with an empty collection destination stays null.
			if (destinationTmp == null) {
				destinationTmp = getDestinationName(esbMessage);
			}
		}

		final String destination = destinationTmp;

		// instanciation du template Spring avec transaction
		final JmsTemplate template = new JmsTemplate(connectionFactory);
		template.setSessionTransacted(true);

		EsbMessage reply = template.execute(new SessionCallback<EsbMessage>() {

			@Override
			public EsbMessage doInJms(Session session) throws JMSException {

				EsbMessage receivedMessage = null;
				final Destination dest = template.getDestinationResolver().resolveDestinationName(session, destination, false);
				final MessageProducer producer = session.createProducer(dest);
				try {
					// preparation du lock permettant d'etre notifié de reception du message
					final MessageLock myLock = new MessageLock();
					waitingLocks.put(replyId, myLock);
					// envoi du message via l'objet externe producer
					for (EsbMessage esbMessage : esbMessages) {
						producer.send(dest, JmsMarshaler.toJms(esbMessage, session, esbStore));
						LOG.debug("send " + esbMessage.getMessageId() + " to " + esbMessage.getServiceDestination());
					}
					// Without this commit the transacted sends are not delivered, no reply can
					// come and the wait always times out.
					session.commit();
					receivedMessage = waitSyncResponse(timeout, replyId, myLock);
				} catch (Exception e) {
					e.printStackTrace();
					JMSException ex = new JMSException("Erreur d'envoi ou reception ");
					ex.setLinkedException(e);
					throw ex;
				}
				session.commit();
				return receivedMessage;
			}
		}, true);

		return reply;
	}

	/**
	 * Queue de retour centralisee pour les messages responses. <br>
	 * Un EsbMessageListener défini sur l'esb-template recoit les messages de response pour lesquels aucun appelant n'attend.
	 *
	 * @return le nom de la queue de retour
	 */
	public String getReplyTo() {
		return replyTo;
	}

	/**
	 * Permet de definir une queue de retour centralisee pour les messages responses. <br>
	 * Un EsbMessageListener défini sur l'esb-template recoit les messages de response pour lesquels aucun appelant n'attend.
	 */
	@Required
	public void setReplyTo(String replyTo) {
		this.replyTo = replyTo;
	}

	/**
	 * Attendre la réponse ou le timeout
	 */
	private EsbMessage waitSyncResponse(long timeout, String replyId, MessageLock myLock) throws InterruptedException {
		// controle de reception synchrone
		long maxTime = System.currentTimeMillis() + timeout;
		// The wait gets the timeout minus the few ms already spent; a timeout of 0 makes wait
		// block until a reply, and a negative one makes wait throw IllegalArgumentException.
		long currentTime = System.currentTimeMillis();
		EsbMessage receivedMessage = null;

		synchronized (myLock) {
			// The reply may have been set and notified before this thread took the monitor;
			// waiting then would only end at the timeout.
			if (myLock.getMessage() == null) {
				LOG.debug("waiting notification for replyId=" + replyId);
				// Wait upto reach timeout
				myLock.wait(maxTime - currentTime);
			}
			// At this point we could be either by notification from the listener or by timeout
			LOG.debug("received notification, replyId=" + replyId);

			// Reached by notification or by timeout; null means timeout.
			receivedMessage = myLock.getMessage();
			// Removed under the monitor, so a reply arriving later finds no lock and goes to
			// esbMessageListener.
			waitingLocks.remove(replyId);

			if (receivedMessage == null) {
				LOG.debug("timeout reached for replyId=" + replyId);
			} else {
				LOG.debug("message received for replyId=" + replyId);
			}
		}
		return receivedMessage;
	}

	/**
	 * Reception d'un message JMS sur la queue de retour. Le message est converti en esb message, acquitte s'il n'est pas interne, puis transmis a
	 * {@link #onEsbMessage(EsbMessage)}.
	 */
	public void onMessage(Message jmsmessage) {
		try {
			if (!(jmsmessage instanceof TextMessage)) {
				throw new Exception("JMS Message must be a TextMessage");
			}

			TextMessage tm = (TextMessage) jmsmessage;
			// The reply destination must be an ActiveMQ queue; any other type throws a
			// ClassCastException, rethrown as RuntimeException.
			String origineDestinationName = ((ActiveMQQueue) tm.getJMSDestination()).getQueueName();

			EsbMessageImpl m = (EsbMessageImpl) JmsMarshaler.fromJms(tm, getEsbStore());

			// Patch sur le serviceDestination, détermine à partir du JMSDestination pour avoir
			// le nom composite de la queue JMS
			m.setServiceDestination(origineDestinationName);
			// extraction du nom abstrait de la destination
			m.setServiceDestination(ServiceDestinationHelper.resolveServiceDestination(m.getServiceDestination()));

			// ajout de l'entete de message contenant la date de reception
			m.addHeaderInternal("receiveDate", getCurrentDateAsString());

			// The ack is sent before the waiting caller is notified.
			if (!m.isInternal()) {
				createAndSendAck(m, origineDestinationName);
			}

			// Notification du listener
			onEsbMessage(m);
		} catch (Exception e) {
			// onMessage cannot throw checked exceptions, so every failure is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	public void onEsbMessage(EsbMessage message) throws Exception {
		String replyId = message.getHeader(ESB_SYNC_CORRELATION_ID);

		boolean received = false;
		// 1) Recuperation de la demande correspondante
		LOG.debug("received message with replyId=" + replyId);
		// A message without the correlation header gives a null replyId, finds no lock and is
		// treated as unexpected.
		MessageLock lock = waitingLocks.get(replyId);

		// 2) Notification de l'appelant
		if (lock != null) {
			synchronized (lock) {
				LOG.debug("notifying waiting receiver");
				// Set before notify under the same monitor, so the woken waiter sees the message.
				lock.setMessage(message);
				lock.notify();
				received = true;
			}
		} else {
			LOG.debug("no waiting receiver for message " + replyId);
		}
		// 3) Notification du listener si configure et si aucun receiver
		if (esbMessageListener != null && !received) {
			LOG.debug("calling message listener");
			esbMessageListener.onEsbMessage(message);
		}
		LOG.debug("message done with replyId=" + replyId);
	}

	public int getConcurrentConsumers() {
		return concurrentConsumers;
	}

	public void setConcurrentConsumers(int concurrentConsumers) {
		this.concurrentConsumers = concurrentConsumers;
	}

	public String getClusterId() {
		return clusterId;
	}

	/**
	 * Pour la definition d'un ensemble de groupes d'appelants sync.<br>
	 * Si fixe, il est ajoute dans l'entete *syncClusterId* des messages envoyes et la queue de retour n'est ecoutee que pour les messages portant
	 * cette valeur dans cette entete.
	 */
	public void setClusterId(String clusterId) {
		this.clusterId = clusterId;
	}
}
