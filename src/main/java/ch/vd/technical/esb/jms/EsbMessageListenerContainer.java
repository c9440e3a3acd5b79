/*
 * Listener container that stores the configured destination name and, at initialize, replaces it
 * with the computed service destination for the internal flag.
 */
package ch.vd.technical.esb.jms;

import org.springframework.jms.listener.DefaultMessageListenerContainer;

public class EsbMessageListenerContainer extends DefaultMessageListenerContainer {
	boolean isInternal = false;
	String tmpDestinationName;

	public void setInternal(boolean isInternal) {
		this.isInternal = isInternal;
	}

	@Override
	public void setDestinationName(String destinationName) {
		this.tmpDestinationName = destinationName;
		super.setDestinationName(destinationName);
	}

	@Override
	public void initialize() {
		// The computation starts from the stored raw name, so setInternal may be called before or
		// after setDestinationName.
		super.setDestinationName(ServiceDestinationHelper.computeServiceDestination(tmpDestinationName, isInternal));
		super.initialize();
	}
}
