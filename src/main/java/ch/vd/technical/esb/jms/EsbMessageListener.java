/*
 * Base listener that passes an AbstractEsbJmsTemplate's application, domain and store to
 * AbstractMessageListener, along with a callback used to send messages. The callback is the
 * template itself when it implements SendMessageCallback; otherwise it is a wrapper that delegates
 * to the template's sendMessage.
 */
package ch.vd.technical.esb.jms;

import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.store.EsbStore;

abstract public class EsbMessageListener extends AbstractMessageListener {
	public EsbMessageListener(AbstractEsbJmsTemplate esbJmsTemplate) {
		this(esbJmsTemplate, esbJmsTemplate.getEsbStore());
	}

	public EsbMessageListener(AbstractEsbJmsTemplate esbJmsTemplate, EsbStore esbStore) {
		super(esbJmsTemplate.getApplication(), esbJmsTemplate.getDomain(), esbStore, createSendMessageCallback(esbJmsTemplate));
	}

	/**
	 * Replaces the callback built at construction with one built from the given synchronous
	 * template.
	 */
	public void setCallback(EsbSyncJmsTemplate esbSyncJmsTemplate) {
		this.callback = createSendMessageCallback(esbSyncJmsTemplate);
	}

	static SendMessageCallback createSendMessageCallback(final AbstractEsbJmsTemplate esbJmsTemplate) {
		if (esbJmsTemplate instanceof SendMessageCallback) {
			return (SendMessageCallback) esbJmsTemplate;
		}
		return new SendMessageCallback() {
			@Override
			public void sendMessage(EsbMessage esbMessage) throws Exception {
				esbJmsTemplate.sendMessage(esbMessage);
			}
		};
	}
}
