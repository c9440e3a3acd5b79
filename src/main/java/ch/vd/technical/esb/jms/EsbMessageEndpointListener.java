/*
 * Abstract JMS listener that turns each incoming text message into an ESB message and passes it to
 * the subclass's onEsbMessage. onMessage works inside an outer transaction: it unmarshals, filters
 * test messages, checks duplicates, resolves the destination, stamps a receive date and sends any
 * ack through the callback. It then calls the handler either directly or, when decoupleTransaction
 * is set, in a new transaction that rolls back alone and returns its failure instead of throwing.
 * Failures go to the error handler, and anything escaping becomes a RuntimeException for the
 * container. afterPropertiesSet requires a transaction manager, a store and a callback.
 */
package ch.vd.technical.esb.jms;

import ch.vd.technical.esb.DuplicateHandler;
import ch.vd.technical.esb.ErrorHandler;
import ch.vd.technical.esb.ErrorType;
import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageException;
import ch.vd.technical.esb.EsbMessageImpl;
import ch.vd.technical.esb.marshaler.JmsMarshaler;
import ch.vd.technical.esb.store.EsbStore;
import ch.vd.technical.esb.util.EsbMessageHelper;

import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.TextMessage;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.Assert;

abstract public class EsbMessageEndpointListener extends AbstractMessageListener implements InitializingBean {
	private DuplicateHandler duplicateHandler = new DefaultDuplicateHandler();
	private ErrorHandler errorHandler = new DefaultErrorHandler();
	private PlatformTransactionManager transactionManager;
	private boolean decoupleTransaction = false;
	/**
	 * TIMEOUT_DEFAULT leaves the timeout to the transaction manager; null skips setting one at
	 * all.
	 */
	private Integer timeout = TransactionDefinition.TIMEOUT_DEFAULT; // valeur par defaut du serveur

	public EsbMessageEndpointListener(EsbJmsTemplate esbJmsTemplate) {
		this(esbJmsTemplate, esbJmsTemplate.getEsbStore());
	}

	public EsbMessageEndpointListener(EsbJmsTemplate esbJmsTemplate, EsbStore esbStore) {
		// Application and domain are copied from the template here, so later changes to the
		// template are not seen by this listener.
		super(esbJmsTemplate.getApplication(), esbJmsTemplate.getDomain(), esbStore, EsbMessageListener.createSendMessageCallback(esbJmsTemplate));
	}

	public final void onMessage(Message message) {
		try {
			// Thrown before any transaction starts and wrapped into a RuntimeException by the
			// outer catch.
			if (! (message instanceof TextMessage)) {
				throw new Exception("JMS Message must be a TextMessage");
			}
			final TextMessage tm = (TextMessage) message;
			// Outer transaction with the default definition, so it joins an existing transaction
			// or starts one.
			new TransactionTemplate(transactionManager).execute(new TransactionCallbackWithoutResult() {
				@Override
				protected void doInTransactionWithoutResult(TransactionStatus status) {
					try {
						String origineDestinationName = ((Queue) tm.getJMSDestination()).getQueueName();
						EsbMessageImpl m = (EsbMessageImpl) JmsMarshaler.fromJms(tm, getEsbStore());
						m.setServiceDestination(origineDestinationName);
						// on regarde si ce message est un message de test
						if (!filterTestMessage(m)) {
							// Reached only when filterTestMessage returns false; a true result
							// drops the message with no ack and no handler call.
							if (!duplicateHandler.checkDuplicate(m)) {
								m.setServiceDestination(ServiceDestinationHelper.resolveServiceDestination(m.getServiceDestination()));
								m.addHeaderInternal("receiveDate", getCurrentDateAsString());
								// The ack is built from the physical queue name captured before
								// the destination was resolved.
								EsbMessage ackMessage = EsbMessageHelper.prepareAckMessage(m, origineDestinationName, getApplication(), getDomain());
								if (ackMessage != null) {
									getCallback().sendMessage(ackMessage);
								}
								// Holds the single failure from either path; null after the try
								// block means the handler succeeded.
								final EsbMessageException[] errorMonitor = new EsbMessageException[1];
								errorMonitor[0] = null;
								try {
									// REQUIRES_NEW suspends the outer transaction, and the timeout
									// applies only to this inner one; it is built in both modes
									// but executed only when decoupled.
									TransactionTemplate transactionTemplate = new TransactionTemplate(transactionManager, new DefaultTransactionDefinition(DefaultTransactionDefinition.PROPAGATION_REQUIRES_NEW));
									if (timeout != null) {
										transactionTemplate.setTimeout(timeout);
									}
									if (decoupleTransaction) {
										errorMonitor[0] = transactionTemplate.execute(new TransactionCallback<EsbMessageException>() {
											@Override
											public EsbMessageException doInTransaction(TransactionStatus transactionStatus) {
												try {
													onEsbMessage(m);
													return null;
												}
												catch (Exception e) {
													// Rolls back only the inner transaction and returns
													// the error, so the outer transaction, including the
													// ack already sent, can still commit unless the
													// error handler throws.
													transactionStatus.setRollbackOnly();
													if (e instanceof EsbMessageException) {
														return (EsbMessageException) e;
													}
													else {
														return new EsbMessageException(e.getMessage(), e, ErrorType.UNKNOWN, null);
													}
												}
											}
										});
									}
									else {
										// Runs inside the outer transaction; with the default
										// error handler its failure is rethrown and rolls that
										// transaction back, ack included.
										onEsbMessage(m);
									}
								}
								catch (EsbMessageException e) {
									errorMonitor[0] = e;
								}
								catch (Exception e) {
									// Non-ESB exceptions are wrapped with ErrorType.UNKNOWN so the
									// error handler always receives an EsbMessageException.
									errorMonitor[0] = new EsbMessageException(e.getMessage(), e, ErrorType.UNKNOWN, null);
								}

								if (errorMonitor[0] != null) {
									errorHandler.onError(m, errorMonitor[0]);
								}
							}
							else {
								// Duplicates skip the handler and the ack and are reported with
								// ErrorType.DUPLICATE.
								EsbMessageException esbMessageException = new EsbMessageException("duplicate message detected", null, ErrorType.DUPLICATE, null);
								errorHandler.onError(m, esbMessageException);
							}
						}
					}
					catch (Exception e) {
						// Wrapping lets checked exceptions leave the callback; TransactionTemplate
						// rolls the outer transaction back on this RuntimeException.
						throw new RuntimeException(e);
					}
				}
			});
		}
		catch (Exception e) {
			// Also wraps the non-text rejection and the outer transaction's failure, so the
			// listener container sees every error as unchecked.
			throw new RuntimeException(e);
		}
	}

	public void setDuplicateHandler(DuplicateHandler duplicateHandler) {
		this.duplicateHandler = duplicateHandler;
	}

	public void setErrorHandler(ErrorHandler errorHandler) {
		this.errorHandler = errorHandler;
	}

	public void setTransactionManager(PlatformTransactionManager transactionManager) {
		this.transactionManager = transactionManager;
	}

	public void setTimeout(Integer timeout) {
		this.timeout = timeout;
	}

	public void setDecoupleTransaction(boolean decoupleTransaction) {
		this.decoupleTransaction = decoupleTransaction;
	}

	/**
	 * @see InitializingBean
	 */
	public void afterPropertiesSet() throws Exception {
		// Checked once properties are set, so a listener missing any of these fails at startup
		// rather than on its first message.
		Assert.notNull(transactionManager, "transactionManager is mandatory");
		Assert.notNull(getEsbStore(), "esbStore must be set, check for overriding method");
		Assert.notNull(getCallback(), "callback must be set");
	}
}
