/*
 * Rewrites the destination of the ActiveMQ activation spec through ServiceDestinationHelper, using
 * the internal flag, before the Spring JMS endpoint manager initializes.
 */
package ch.vd.technical.esb.jms;

import javax.resource.ResourceException;

import org.apache.activemq.ra.ActiveMQActivationSpec;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.jms.listener.endpoint.JmsMessageEndpointManager;

public class EsbMessageEndpointManager extends JmsMessageEndpointManager implements InitializingBean {
	boolean isInternal = false;

	@Override
	public void afterPropertiesSet() throws ResourceException {
		// The cast requires an ActiveMQActivationSpec, or a ClassCastException follows;
		// setInternal must be called before this runs, since the flag is read here.
		String destination = ((ActiveMQActivationSpec) getActivationSpec()).getDestination();
		destination = ServiceDestinationHelper.computeServiceDestination(destination, isInternal);
		((ActiveMQActivationSpec) getActivationSpec()).setDestination(destination);
		// Super runs last so activation uses the rewritten destination.
		super.afterPropertiesSet();
	}

	public void setInternal(boolean internal) {
		isInternal = internal;
	}
}
