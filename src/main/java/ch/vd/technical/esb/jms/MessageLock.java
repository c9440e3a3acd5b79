/*
 * Holds one EsbMessage reference that is null until setMessage stores one.
 */
package ch.vd.technical.esb.jms;

import ch.vd.technical.esb.EsbMessage;

class MessageLock {

	/**
	 * No synchronization here, so callers must coordinate access themselves.
	 */
	private EsbMessage message = null;

	public EsbMessage getMessage() {
		return message;
	}

	public void setMessage(EsbMessage message) {
		this.message = message;
	}

}
